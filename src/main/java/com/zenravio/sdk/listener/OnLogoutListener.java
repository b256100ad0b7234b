/*
 * Receives the outcome of a logout, each with a code, message and data.
 */
package com.zenravio.sdk.listener;

public interface OnLogoutListener {
    void logoutSuccess(int code, String msg, String data);

    void logoutError(int code, String msg, String data);
}
