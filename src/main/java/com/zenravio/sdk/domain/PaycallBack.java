package com.zenravio.sdk.domain;

/** The end of a payment: the order and the SDK's result code (0 paid) and message. */
public class PaycallBack {
    public final String orderId;
    public final int code;
    public final String msg;

    public PaycallBack(String orderId, int code, String msg) {
        this.orderId = orderId;
        this.code = code;
        this.msg = msg;
    }
}
