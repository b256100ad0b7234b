package npc.sdk.crasher.util;

import android.content.Context;

import npc.sdk.crasher.CrashExceptionHandler;
import npc.sdk.crasher.CrashUtil;
import npc.sdk.crasher.GlobalValue;
import npc.sdk.crasher.db.Record;
import npc.sdk.crasher.db.StartDB;
import npc.sdk.crasher.proto.AppInfo;
import npc.sdk.crasher.proto.HttpSubmit;
import npc.sdk.crasher.proto.NetInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds crash records and the data sent for them, and keeps them in StartDB.
 */
public class CommitUtil {

	/**
	 * Takes the state of the app now: top activity, other threads, system log, device state and
	 * memory. A part that cannot be read stays empty and is reported through reportException.
	 *
	 * @param tag 10 for a crash, 11 for a caught exception
	 */
	public static Record makeRecord(Context context, int code, int tag, String extra, String data, String uuid) {
		Record record = new Record(code, tag, extra, data, uuid, System.currentTimeMillis() / 1000);
		try {
			record.setActivity(CrashUtil.activityName(context));
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		try {
			record.setDevice(CrashUtil.deviceStatu(context).toString());
		} catch (Exception e) {
			CrashExceptionHandler.reportException(e);
		}
		record.setMemory(CrashUtil.menStatu());
		if (tag == 10) {
			record.setThreads(CrashUtil.threadStatckTraces().toString());
			record.setLog(CrashUtil.fecthLog(context));
		}
		return record;
	}

	/** The data of a "submit" (crash): the exception's data plus the other threads and the system log. */
	public static JSONObject composeAsNormal(Record record) {
		JSONObject obj = composeAsException(record);
		try {
			obj.put("threads", new JSONArray(record.getThreads()));
			obj.put("log", record.getLog());
		} catch (JSONException e) {
			CrashExceptionHandler.reportException(e);
		}
		return obj;
	}

	/** The data of an "exception": stack trace, app and device info, device state. */
	public static JSONObject composeAsException(Record record) {
		JSONObject obj = new JSONObject();
		try {
			GlobalValue gv = GlobalValue.getInstance();
			obj.put("ak", gv.appkey);
			obj.put("code", record.getCode());
			obj.put("extra", record.getExtra());
			obj.put("uuid", record.getUuid());
			obj.put("tm", String.valueOf(record.getTime()));
			obj.put("st", record.getData());
			obj.put("act", record.getActivity());
			obj.put("mem", record.getMemory());
			obj.put("dev", new JSONObject(record.getDevice()));
			AppInfo app = gv.getAppInfo();
			JSONObject appJson = app != null ? app.toJSONObject() : new JSONObject();
			if (gv.context != null) {
				appJson.put("und", CrashUtil.uniqDeviceCode(gv.context));
			}
			obj.put("app", appJson);
			NetInfo net = gv.getNetInfo();
			if (net != null) {
				obj.put("net", net.toJSONObject());
			}
		} catch (JSONException e) {
			CrashExceptionHandler.reportException(e);
		}
		return obj;
	}

	/** Keeps the record in StartDB, for the cache uploader to send on a later start. */
	public static void storeSubmit(Context context, Record record) {
		boolean crash = "10".equals(record.getTAG());
		HttpSubmit submit = new HttpSubmit(crash ? "submit" : "exception",
				crash ? composeAsNormal(record) : composeAsException(record));
		new StartDB(context).store(submit);
	}
}
