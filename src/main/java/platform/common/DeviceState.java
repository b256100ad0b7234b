package platform.common;

import android.app.Activity;
import android.os.Build;

import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.utils.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import platform.Platform;

/**
 * Device facts for the script's DeviceInfo action and the crash reporter, kept in Platform.deviceInfo.
 */
public class DeviceState {

	/** Build date of the system image (yyyy-MM-dd), the nearest the device tells of when it was made. */
	public static String getPhoneProductionTime() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(Build.TIME));
	}

	/**
	 * Fills Platform.deviceInfo: devid (the account SDK's device id), imei (the device id when IMEI can't be
	 * read), mac, resolution, androidid, model, sysversion, sdkint.
	 */
	public void initState(Activity activity) {
		String devid = NPCSdkManager.getInstance().getDeviceid(activity);
		String imei = DeviceInfo.getImei(activity);
		put("devid", devid);
		put("imei", imei == null || imei.length() == 0 ? devid : imei);
		put("mac", DeviceInfo.getMac(activity));
		put("resolution", DeviceInfo.getPhoneResolution(activity));
		put("androidid", DeviceInfo.getAndroidId(activity));
		put("model", DeviceInfo.getDecieName());
		put("sysversion", Build.VERSION.RELEASE);
		put("sdkint", "" + Build.VERSION.SDK_INT);
	}

	private static void put(String key, String value) {
		Platform.deviceInfo.put(key, value == null ? "" : value);
	}
}
