package npc.sdk.crasher;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.net.URLEncoder;

import npc.sdk.crasher.conf.NetConfig;
import npc.sdk.crasher.conf.ParamPref;
import npc.sdk.crasher.db.StartDB;
import npc.sdk.crasher.proto.HttpSubmit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs at start-up: registers the device with the collector, then sends what StartDB kept from
 * earlier runs (records stored while offline or rejected), one entry per batch, in the format of
 * CrashExceptionHandler.reportRecord. An entry is removed once the collector accepts it (ret 0);
 * the first failure stops the run and leaves the rest for the next start.
 */
public class CacheUploader extends Thread {
	private static final String TAG = "CacheUploader";
	private final Context context;

	public static CacheUploader getUploader(Context context) {
		return new CacheUploader(context);
	}

	private CacheUploader(Context context) {
		super("CacheUploader");
		this.context = context;
	}

	@Override
	public void run() {
		CrashUtil.addThreadMonitor(null);
		synchronized (CacheUploader.class) {
			new ReporterHandler().register(context);
			StartDB db = new StartDB(context);
			HttpSubmit cached;
			while (NetConfig.netConnected(context) && (cached = db.getLastToSubmit()) != null) {
				try {
					JSONArray ja = new JSONArray();
					ja.put(cached.toJSONObject());
					String result = HttpHandler.urlPost(NetConfig.hostProtocol("/cpi/crashlog"),
							URLEncoder.encode(Base64.encodeToString(ja.toString().getBytes(), 0)), ParamPref.getTimeout(context));
					if (TextUtils.isEmpty(result) || new JSONObject(result).getInt("ret") != 0) {
						LogUtil.Info(TAG, "Cached record not accepted: " + result);
						break;
					}
					db.remove(-1);
				} catch (Exception e) {
					CrashExceptionHandler.reportException(e);
					break;
				}
			}
		}
	}
}
