package npc.sdk.crasher.proto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app and device descriptor sent with each report. The keys follow CrashUtil.metaData (und,
 * av, on, ov, pgn, mt, sv, chid); appArgs (name,value pairs from CrashReporterApi.init) are added
 * under their own names.
 */
public class AppInfo {
	private String und;
	private String av;
	private String versionCode;
	private String on;
	private String pgn;
	private String ov;
	private String mt;
	private String pro;
	private String sv;
	private String channel;
	private String[] appArgs;

	public void setUnd(String und) {
		this.und = und;
	}

	public void setAv(String av) {
		this.av = av;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public void setOn(String on) {
		this.on = on;
	}

	public void setPgn(String pgn) {
		this.pgn = pgn;
	}

	public void setOV(String ov) {
		this.ov = ov;
	}

	public void setMt(String mt) {
		this.mt = mt;
	}

	public void setPro(String pro) {
		this.pro = pro;
	}

	public void setSv(String sv) {
		this.sv = sv;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setAppArgs(String[] appArgs) {
		this.appArgs = appArgs;
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("und", und);
		obj.put("av", av);
		obj.put("vc", versionCode);
		obj.put("on", on);
		obj.put("ov", ov);
		obj.put("pgn", pgn);
		obj.put("mt", mt);
		obj.put("pro", pro);
		obj.put("sv", sv);
		obj.put("chid", channel);
		if (appArgs != null) {
			for (int i = 0; i + 1 < appArgs.length; i += 2) {
				obj.put(appArgs[i], appArgs[i + 1]);
			}
		}
		return obj;
	}
}
