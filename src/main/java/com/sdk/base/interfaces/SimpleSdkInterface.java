package com.sdk.base.interfaces;

import com.sdk.PackInitializeConfig;

/**
 * A channel that is handed Platform's start-up globals (agent, channel, device flags) and may add its own to
 * the same config before it is queued for the script.
 */
public abstract class SimpleSdkInterface extends SdkInterface {
    protected PackInitializeConfig globalConfig;

    public void setGlobalConfig(PackInitializeConfig config) {
        this.globalConfig = config;
    }
}
