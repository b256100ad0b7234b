package com.zenravio.sdk.caui;

/**
 * Answer of an SDK request: code "0" means success, args carries the values.
 */
public interface Callback {
    void operate(String code, Object[] args);
}
