package npc.sdk.crasher;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import npc.sdk.crasher.proto.AppInfo;
import npc.sdk.crasher.proto.NetInfo;

/**
 * Process-wide state of the crash reporter: the keys given at init, the device descriptors built by
 * ReporterHandler.initData, and the ids of the reporter's own threads (left out of thread dumps).
 */
public class GlobalValue {
	private static final GlobalValue instance = new GlobalValue();

	public Context context;
	public String appkey;
	public String channel;
	/** Device info from the caller, as name,value pairs (devid, imei, mac, resolution). */
	public String[] appArgs;
	/** Thread ids left out of CrashUtil.threadStatckTraces. */
	public final List<Long> threads = new CopyOnWriteArrayList<Long>();
	/** Capture the system log (CrashUtil.fecthLog) with each crash. */
	public boolean b = true;
	/** Capture the name of the top activity (CrashUtil.activityName) with each crash. */
	public boolean d = true;

	private volatile NetInfo netInfo;
	private volatile AppInfo appInfo;

	public static GlobalValue getInstance() {
		return instance;
	}

	public NetInfo getNetInfo() {
		return netInfo;
	}

	public void setNetInfo(NetInfo netInfo) {
		this.netInfo = netInfo;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}
}
