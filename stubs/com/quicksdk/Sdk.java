/* Stand-in for the QuickSDK sign-in and billing SDK (not obtainable): only the members this project calls. */
package com.quicksdk;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lifecycle (each call kept in calls) and init. init succeeds unless setting quicksdk.init is "fail", or the product code
 * or key is empty.
 */
public class Sdk {
    private static final Sdk instance = new Sdk();
    /** The lifecycle calls the game made, in order. */
    public final List<String> calls = new CopyOnWriteArrayList<String>();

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
        calls.add("onCreate");
    }

    public void onStart(Activity activity) {
        calls.add("onStart");
    }

    public void onRestart(Activity activity) {
        calls.add("onRestart");
    }

    public void onResume(Activity activity) {
        calls.add("onResume");
    }

    public void onPause(Activity activity) {
        calls.add("onPause");
    }

    public void onStop(Activity activity) {
        calls.add("onStop");
    }

    public void onDestroy(Activity activity) {
        calls.add("onDestroy");
    }
}
