/* Stand-in for the QuickSDK sign-in and billing SDK (not obtainable): only the members this project calls. */
package com.quicksdk;

import android.app.Activity;

/**
 * Lifecycle and init. init succeeds unless setting quicksdk.init is "fail", or the product code
 * or key is empty.
 */
public class Sdk {
    private static final Sdk instance = new Sdk();

    public static Sdk getInstance() {
        return instance;
    }

    public void init(Activity activity, String productCode, String productKey) {
        QuickSDK q = QuickSDK.getInstance();
        if (q.initNotifier == null) {
            return;
        }
        if ("fail".equals(System.getProperty("quicksdk.init")) || productCode == null || productCode.isEmpty()
                || productKey == null || productKey.isEmpty()) {
            q.initNotifier.onFailed("init failed", "");
        } else {
            q.initNotifier.onSuccess();
        }
    }

    public void exit(Activity activity) {
        if (QuickSDK.getInstance().exitNotifier != null) {
            QuickSDK.getInstance().exitNotifier.onSuccess();
        }
    }

    public void onCreate(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }
}
