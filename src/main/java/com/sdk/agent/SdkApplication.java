/*
 * Application subclass whose onCreate adds nothing beyond its superclass's startup.
 */
package com.sdk.agent;

import com.quicksdk.QuickSdkApplication;

public class SdkApplication extends QuickSdkApplication {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
