package npc.sdk.crasher.proto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a batch sent to the collector's /cpi/crashlog: an action (submit, exception,
 * register) and its data.
 */
public class HttpSubmit {
	private String action;
	private Object postData;

	public HttpSubmit() {
	}

	public HttpSubmit(String action, Object postData) {
		this.action = action;
		this.postData = postData;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public Object getPostData() {
		return postData;
	}

	public void setPostData(Object postData) {
		this.postData = postData;
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("action", action);
		obj.put("data", postData);
		return obj;
	}
}
