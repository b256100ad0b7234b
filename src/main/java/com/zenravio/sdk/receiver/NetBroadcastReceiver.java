package com.zenravio.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenravio.sdk.utils.HardwareState;
import com.zenravio.sdk.utils.LogUtil;

import platform.network.MessageManager;

/**
 * Watches Wi-Fi and connectivity changes. When the network comes back after having been lost,
 * the game-server socket is made again; the first broadcast only records the state.
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
    private Boolean connected = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean now = !"none".equals(HardwareState.getNetwrokState(context));
        LogUtil.info("SdkInvoker", "network " + intent.getAction() + " connected:" + now);
        boolean regained = now && Boolean.FALSE.equals(connected);
        connected = now;
        if (regained) {
            MessageManager.getInstance().restatSocket();
        }
    }
}
