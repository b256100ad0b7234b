/* Stand-in for the QuickSDK sign-in and billing SDK (not obtainable): only the members this project calls. */
package com.quicksdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

/**
 * The channel's splash: a plain screen in getBackgroundColor(), then onSplashStop() once it has
 * shown (after setting quicksdk.splashMs milliseconds, default 0).
 */
public abstract class QuickSdkSplashActivity extends Activity {

    public abstract void onSplashStop();

    public abstract int getBackgroundColor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        view.setBackgroundColor(getBackgroundColor());
        setContentView(view);
        long delay = Long.parseLong(System.getProperty("quicksdk.splashMs", "0"));
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onSplashStop();
                }
            }
        }, delay);
    }
}
