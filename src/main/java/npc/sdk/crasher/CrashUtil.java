/*
 * Static helpers that gather device, app and process details for crash records: permission checks,
 * the top activity name, stack traces of all threads, a logcat capture, a JSON metadata block, a
 * persisted device code, and memory, battery and storage figures. Most getters catch their own
 * failures and send them through CrashExceptionHandler.reportException. They then return an empty
 * string or partly filled JSON instead of throwing. Thread ids registered through addThreadMonitor
 * in the shared GlobalValue set are skipped in thread dumps. Flags on GlobalValue gate the task
 * lookup and the logcat capture.
 */
package npc.sdk.crasher;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.zenravio.sdk.utils.MD5Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import npc.sdk.crasher.conf.ParamPref;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import platform.Platform;

/**
 * 工具类
 * 
 */
public class CrashUtil {
	public static final String TAG = "CrashUtil";

	/**
	 * 
	 * @param context
	 * @param permission
	 * @return
	 */
	public static boolean permission(Context context, String permission) {
		PackageManager pm = context.getPackageManager();
		// True only when the package manager reports the permission as granted to this app's own
		// package.
		if (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

	/**
	 * 当前Activity的名称
	 * 
	 * @param context
	 * @return
	 */
	public static String activityName(Context context) {
		if (context == null) {
			return "";
		}
		// Needs both the GlobalValue flag d and GET_TASKS. It takes the top activity of the most
		// recent task and keeps the part after the last dot, e.g. ".ui.MainActivity" gives
		// "MainActivity".
		if (GlobalValue.getInstance().d && permission(context, "android.permission.GET_TASKS")) {
			ActivityManager am = (ActivityManager) context.getSystemService("activity");
			List<RunningTaskInfo> pcsinfos = am.getRunningTasks(1);
			if (pcsinfos == null || pcsinfos.isEmpty()) {
				return "";
			}
			ComponentName cn = ((RunningTaskInfo) pcsinfos.get(0)).topActivity;
			String fullClsName = cn.getShortClassName();
			return fullClsName.substring(fullClsName.lastIndexOf(".") + 1);
		}
		// Reached when the flag is off or the permission is missing, and logs the permission name.
		LogUtil.Info(TAG, "android.permission.GET_TASKS");
		return "";
	}

	/**
	 * thread status
	 * 
	 * @return
	 */
	public static JSONArray threadStatckTraces() {
		JSONArray threads_in = new JSONArray();
		try {
			Map<Thread, StackTraceElement[]> stackTrace = Thread.getAllStackTraces();
			Iterator<Entry<Thread, StackTraceElement[]>> it = stackTrace.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Thread, StackTraceElement[]> entry = (Map.Entry) it.next();
				Thread thread = (Thread) entry.getKey();
				// Threads registered through addThreadMonitor are left out of the dump.
				if (!GlobalValue.getInstance().threads.contains(thread.getId())) {
					JSONObject obj = new JSONObject();
					obj.putOpt("id", thread.getId() + "");
					obj.putOpt("name", thread.getName());
					obj.putOpt("state", thread.getState());
					// Each entry holds the id as a string, the name, the state and the frames as a
					// JSON array.
					obj.putOpt("stacktrace", new JSONArray(Arrays.asList(entry.getValue())));
					threads_in.put(obj);
				}
			}
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return threads_in;
	}

	/**
	 * 获取系统日志
	 * 
	 * @param context
	 * @return
	 */
	public static String fecthLog(Context context) {
		String base64pLog = "";
		// Capture happens only when GlobalValue flag b is set; otherwise the result is an empty
		// string.
		if (GlobalValue.getInstance().b) {
			Process logcat = null;
			BufferedReader br = null;

			try {
				// The shell command comes from stored preferences, not from this class.
				String code = ParamPref.getLogCommand(context);
				LogUtil.Info(TAG, "Logcat shell code: " + code);
				logcat = Runtime.getRuntime().exec(code);
				br = new BufferedReader(new InputStreamReader(logcat.getInputStream(), "UTF-8"));
				StringBuilder log = new StringBuilder();
				String line;
				String separator = "\n";
				int index = 0;
				while ((line = br.readLine()) != null) {
					index++;
					// The first two output lines are dropped, and the rest are joined with "\n".
					if (index > 2) {
						log.append(line);
						log.append(separator);
					}
				}
				// Flag 0 is Base64.DEFAULT, which also inserts line breaks into long output.
				base64pLog = Base64.encodeToString(log.toString().getBytes("UTF-8"), 0);
				if (base64pLog.length() > 0) {
					LogUtil.Info(TAG, "catch system log successed");
				}
			} catch (Exception e) {
				e.printStackTrace();
				CrashExceptionHandler.reportException(e);
			} finally {
				// Destroys the logcat process before closing the reader, and reports failures
				// during cleanup instead of throwing.
				try {
					if (logcat != null)
						logcat.destroy();
					if (br != null)
						br.close();
				} catch (Exception e) {
					CrashExceptionHandler.reportException(e);
				}
			}
		}
		return base64pLog;
	}

	/**
	 * Any exception leaves the keys added up to that point. Key "tm" holds seconds, e.g.
	 * 1700000000123 ms gives "1700000000".
	 */
	public static String metaData(Context context) {
		JSONObject meta = new JSONObject();
		try {
			meta.put("und", uniqDeviceCode(context));
			meta.put("av", versionName(context));
			meta.put("on", "1");
			meta.put("ov", android.os.Build.VERSION.RELEASE);
			meta.put("pgn", context.getPackageName());
			meta.put("mt", android.os.Build.BRAND + "/" + android.os.Build.MODEL);
			meta.put("sv", "1.7.4");
			meta.put("chid", GlobalValue.getInstance().channel);
			meta.put("tm", String.valueOf(System.currentTimeMillis() / 1000 + ""));
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return meta.toString();
	}

	/**
	 * Cached from the first context passed to versionName and reused afterwards.
	 */
	private static PackageManager pkgMan;

	/**
	 * Get apk's version name
	 * 
	 * @param c
	 * @return
	 */
	public static String versionName(final Context c) {
		String vname = "";
		try {
			if (pkgMan == null) {
				pkgMan = c.getPackageManager();
			}
			// Gives "" when the version name is null or empty or the lookup throws.
			vname = pkgMan.getPackageInfo(c.getPackageName(), 0).versionName;
			if (vname != null && vname.length() > 0) {
				return vname;
			}
			return "";

		} catch (Exception npe) {
			CrashExceptionHandler.reportException(npe);
		}
		return vname;
	}

	/**
	 * Get apk's version code
	 * 
	 * @param context
	 * @return
	 */
	public static String versionCode(Context context) {
		// 获取packagemanager的实例
		PackageManager packageManager = context.getPackageManager();
		// getPackageName()是你当前类的包名，0代表是获取版本信息
		PackageInfo packInfo;
		String version = "";
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			// 版本号
			version = String.valueOf(packInfo.versionCode);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		// Empty when the package lookup fails.
		return version;
	}

	public static String uniqDeviceCode_ = null;

	public static final Object lock = new Object();

	/**
	 * 设备唯一码：优先返回缓存或已保存的值，否则由 IMEI、MAC、品牌/型号计算 MD5 并保存
	 */
	public static String uniqDeviceCode(Context context) {
		// Lookup order is the in-memory field, then the value stored in preferences, then a fresh
		// computation that is saved for next time.
		if (uniqDeviceCode_ != null && uniqDeviceCode_.trim().length() > 0) {
			return uniqDeviceCode_;
		}
		// check param preference
		String uniq = ParamPref.getDeviceCode(context);
		if (!TextUtils.isEmpty(uniq)) {
			return uniq;
		}

		/*
		 * IMEI MEC 品牌/型号
		 */
		final String[] deviceIds = { "", "", "" };
		// Each of the three parts stays "" when its permission is missing or its lookup throws.
		if (permission(context, "android.permission.READ_PHONE_STATE")) {
			try {
				// IMEI
				TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				deviceIds[0] = mTelephonyManager.getDeviceId();
			} catch (Exception e) {
				CrashExceptionHandler.reportException(e);
			}
		}
		LogUtil.Info(TAG, "IMEI号：" + deviceIds[0]);
		if (permission(context, "android.permission.ACCESS_WIFI_STATE")) {
			try {
				// MAC address
				WifiManager cm = (WifiManager) context.getSystemService("wifi");
				WifiInfo info = cm.getConnectionInfo();
				deviceIds[1] = info.getMacAddress();// MAC地址
			} catch (Exception e) {
				CrashExceptionHandler.reportException(e);
			}
		}
		// Falls back to reading the wlan0 address file when the Wi-Fi service gave no MAC.
		if (TextUtils.isEmpty(deviceIds[1])) {
			RandomAccessFile rfr = null;
			try {
				rfr = new RandomAccessFile("/sys/class/net/wlan0/address", "r");
				String wlan0MAC = rfr.readLine();
				if (!TextUtils.isEmpty(wlan0MAC)) {
					deviceIds[1] = wlan0MAC;
				}
			} catch (Exception e) {
				CrashExceptionHandler.reportException(e);
			} finally {
				try {
					if (rfr != null) {
						rfr.close();
					}
				} catch (Exception e) {
					CrashExceptionHandler.reportException(e);
				}
			}
		}
		LogUtil.Info(TAG, "MAC地址：" + deviceIds[1]);
		// BRAND/MODEL
		if (permission(context, "android.permission.READ_PHONE_STATE")) {
			// Brand and model are used only when READ_PHONE_STATE is granted.
			deviceIds[2] = android.os.Build.BRAND + "/" + android.os.Build.MODEL;
		}
		LogUtil.Info(TAG, "Brand/Mode：" + deviceIds[2]);

		// Hashes IMEI, MAC and lowercased brand/model in that order, so the same inputs give the
		// same code. A null IMEI becomes the text "null" in the input.
		String code = MD5Util.MD5(deviceIds[0] + deviceIds[1] + deviceIds[2].toLowerCase(Locale.getDefault()));
		LogUtil.Info(TAG, "设备ID：" + code);

		// store the uniq device code
		ParamPref.setDeviceCode(context, code);
		return code;
	}

	public static void addThreadMonitor(Long tid) {
		// A null argument means the calling thread. An id already in the set is not added again.
		long threadId = (tid != null) ? tid : Thread.currentThread().getId();
		if (!GlobalValue.getInstance().threads.contains(threadId)) {
			GlobalValue.getInstance().threads.add(threadId);
		}
	}

	public static String menStatu() {
		String memUseage = "";
		try {
			Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
			Debug.getMemoryInfo(memoryInfo);
			// Sum of native, other and Dalvik PSS in KB, scaled to bytes as a long, e.g. 50000 KB
			// gives "51200000".
			int allkb = memoryInfo.nativePss + memoryInfo.otherPss + memoryInfo.dalvikPss;
			memUseage = String.valueOf(allkb * 1024L);
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return TextUtils.isEmpty(memUseage) ? "" : memUseage;
	}

	public static String battery(Context context) {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver for this sticky broadcast just returns the last battery
		// intent.
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Stays 0.5 unless both level and scale are positive, e.g. level 45 and scale 100 give
		// "0.45".
		double batteryPct = 0.5;
		if (level > 0 && scale > 0) {
			batteryPct = (double) level / (double) scale;
		}
		return batteryPct + "";
	}

	public static String avlstorage() {
		String stor = "";
		try {
			String sdcard = Platform.getFilePath();
			StatFs statFs = new StatFs(sdcard);
			// Available blocks times block size on the Platform file path. BigInteger keeps the
			// product from overflowing, e.g. 1000 × 4096 gives "4096000".
			BigInteger blockSize = BigInteger.valueOf(statFs.getAvailableBlocks());
			BigInteger blockCount = BigInteger.valueOf(statFs.getBlockSize());
			stor = blockSize.multiply(blockCount).toString();
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return TextUtils.isEmpty(stor) ? "" : stor;
	}

	public static String ttlstorage() {
		String stor = "";
		try {
			String sdcard = Platform.getFilePath();
			StatFs statFs = new StatFs(sdcard);
			// Total block count times block size on the same path.
			BigInteger blockSize = BigInteger.valueOf(statFs.getBlockCount());
			BigInteger blockCount = BigInteger.valueOf(statFs.getBlockSize());
			stor = blockSize.multiply(blockCount).toString();
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return TextUtils.isEmpty(stor) ? "" : stor;
	}

	public static String ttldatasize() {
		String size = "";
		try {
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			// Total bytes of the data partition.
			BigInteger blockSize = BigInteger.valueOf(stat.getBlockCount());
			BigInteger blockCount = BigInteger.valueOf(stat.getBlockSize());
			size = blockSize.multiply(blockCount).toString();
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return TextUtils.isEmpty(size) ? "" : size;
	}

	public static String avldatasize() {
		String size = "";
		try {
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			// Bytes still available on the data partition.
			BigInteger blockSize = BigInteger.valueOf(stat.getAvailableBlocks());
			BigInteger blockCount = BigInteger.valueOf(stat.getBlockSize());
			size = blockSize.multiply(blockCount).toString();
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		return TextUtils.isEmpty(size) ? "" : size;
	}

	/**
	 * 设备状态
	 * <li>[cpu] CPU 使用率
	 * <li>[mem] 总内存，单位：byte
	 * <li>[pow] 电池电量（0.0-1.0），不支持时为 0.5
	 * <li>[tsd]
	 * <li>[asd]
	 * <li>[tssd]
	 * <li>[assd]
	 */
	public static JSONObject deviceStatu(Context context) {
		JSONObject dev = new JSONObject();
		try {
			// cpuStatu returns "", so "cpu" is always empty.
			dev.put("cpu", cpuStatu());
			dev.put("mem", getTotalMemory());
			dev.put("pow", battery(context));
			dev.put("tsd", ttlstorage());
			dev.put("asd", avlstorage());
			dev.put("tssd", ttldatasize());
			dev.put("assd", avldatasize());
		} catch (JSONException e) {
			CrashExceptionHandler.reportException(e);
		}
		return dev;
	}

	// 获取手机的总内存
	private static String getTotalMemory() {
		String str1 = "/proc/meminfo";// 系统内存信息文件
		String str2;
		long initial_memory = -1;

		try {
			FileReader localFileReader = new FileReader(str1);
			BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
			// The first meminfo line looks like "MemTotal: 3823456 kB", so token 1 is the size in
			// KB.
			str2 = localBufferedReader.readLine();// 读取meminfo第一行，系统总内存大小

			String[] splited = str2.split("\\s+");
			for (String s : splited) {
				Log.i("CrashUtil", s + "\t");
			}

			// 获得系统总内存，单位KB，乘以1024转换为Byte
			initial_memory = Integer.valueOf(splited[1]).intValue() * 1024L;
			localBufferedReader.close();

		} catch (IOException e) {
			// Any read failure gives "-1", and the reader is not closed on that path.
			return "-1";
		}
		return String.valueOf(initial_memory);
	}

	public static String cpuStatu() {
		// Returns an empty string.
		return "";
	}

}
