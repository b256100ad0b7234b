package platform.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

/**
 * Decides the script global IsLowDev: a device the system itself marks as low on memory, or one with less than
 * LOW_MEMORY bytes of RAM or fewer than LOW_CORES cores, runs the game's low-quality settings.
 */
public class DeviceWhiteList {
	public static final long LOW_MEMORY = 2L * 1024 * 1024 * 1024;
	public static final int LOW_CORES = 4;

	public static boolean initDeviceList(Activity activity) {
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		}
		if (am.isLowRamDevice()) {
			return true;
		}
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		if (mi.totalMem > 0 && mi.totalMem < LOW_MEMORY) {
			return true;
		}
		return Runtime.getRuntime().availableProcessors() < LOW_CORES;
	}
}
