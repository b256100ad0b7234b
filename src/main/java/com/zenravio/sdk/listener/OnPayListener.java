/*
 * Receives the end of a payment; PaycallBack's code 0 means paid.
 */
package com.zenravio.sdk.listener;

import com.zenravio.sdk.domain.PaycallBack;

public interface OnPayListener {
    void PayEnd(PaycallBack paycallBack);
}
