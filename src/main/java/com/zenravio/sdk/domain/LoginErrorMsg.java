package com.zenravio.sdk.domain;

/** A failed login: the SDK's error code and message. */
public class LoginErrorMsg {
    public final int code;
    public final String msg;

    public LoginErrorMsg(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
