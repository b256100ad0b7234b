package com.sdk.base.interfaces;

/** End of a channel payment: code 0 paid, 1 failed, 2 cancelled. */
public interface NPCPayResultListener {
    void onPayResult(int code, String message);
}
