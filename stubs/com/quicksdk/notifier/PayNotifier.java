/* Stand-in for the QuickSDK sign-in and billing SDK (not obtainable): only the members this project calls. */
package com.quicksdk.notifier;

public interface PayNotifier {
    void onSuccess(String orderID, String extrasParams, String msg);
    void onFailed(String orderID, String extrasParams, String msg);
    void onCancel(String orderID);
}
