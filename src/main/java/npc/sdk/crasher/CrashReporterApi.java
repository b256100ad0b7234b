package npc.sdk.crasher;

import android.content.Context;

import npc.sdk.crasher.conf.NetConfig;

/**
 * Entry point of the crash reporter (Platform's ListenCrash action).
 */
public class CrashReporterApi {

	/**
	 * @param appkey  the game's key at the collector
	 * @param channel agent-channel of this build
	 * @param host    the collector (scheme and host, e.g. http://127.0.0.1:8080)
	 * @param debug   writes info logs
	 * @param devInfo device info as name,value pairs, sent with every report
	 */
	public static void init(Context context, String appkey, String channel, String host, boolean debug, String[] devInfo) {
		NetConfig.setProtocol(host);
		GlobalValue gv = GlobalValue.getInstance();
		gv.appkey = appkey;
		gv.channel = channel;
		gv.appArgs = devInfo;
		LogUtil.setDebug(debug);
		Context app = context.getApplicationContext();
		new ReporterHandler().start(app != null ? app : context);
	}
}
