/* Stand-in for the QuickSDK sign-in and billing SDK (not obtainable): only the members this project calls. */
package com.quicksdk;

import android.app.Application;

public class QuickSdkApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
