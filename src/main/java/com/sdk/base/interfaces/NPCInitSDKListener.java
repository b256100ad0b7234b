package com.sdk.base.interfaces;

/** End of a channel SDK's initialisation: code 0 is success, anything else failure. */
public interface NPCInitSDKListener {
    void onInitFinish(int code, String message);
}
