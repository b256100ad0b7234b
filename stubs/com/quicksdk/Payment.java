/* Stand-in for the QuickSDK sign-in and billing SDK (not obtainable): only the members this project calls. */
package com.quicksdk;

import android.app.Activity;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

/**
 * Billing. Every payment answers "unpaid" (PayNotifier.onFailed) unless a test sets
 * nextResult to PAID or CANCELLED for its own call; the setting is used once.
 */
public class Payment {
    public static final int UNPAID = 0, PAID = 1, CANCELLED = 2;
    private static final Payment instance = new Payment();
    public int nextResult = UNPAID;

    public static Payment getInstance() {
        return instance;
    }

    public void pay(Activity activity, OrderInfo order, GameRoleInfo roleInfo) {
        int result = nextResult;
        nextResult = UNPAID;
        QuickSDK q = QuickSDK.getInstance();
        if (q.payNotifier == null) {
            return;
        }
        if (result == PAID) {
            q.payNotifier.onSuccess(order.getCpOrderID(), order.getExtrasParams(), "paid");
        } else if (result == CANCELLED) {
            q.payNotifier.onCancel(order.getCpOrderID());
        } else {
            q.payNotifier.onFailed(order.getCpOrderID(), order.getExtrasParams(), "unpaid");
        }
    }
}
