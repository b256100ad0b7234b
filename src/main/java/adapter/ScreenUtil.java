/*
 * Window helpers for Android activities.
 */
package adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Window;
import android.view.WindowManager;

public class ScreenUtil {
	/**
	 * context must be an Activity, and requestWindowFeature must run before the content view is
	 * set.
	 */
	public static void setFullScreenWindow(Context context) {
		Activity act = (Activity) context;
		act.requestWindowFeature(Window.FEATURE_NO_TITLE); // 设置无标题
		act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // 设置全屏
	}
	
	public static void getScreenSize(Context context, Point point) {
		
	}
}
