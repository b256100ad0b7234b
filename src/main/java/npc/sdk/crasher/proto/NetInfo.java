/*
 * Holds two strings and writes them as a two-key JSON object, which CommitUtil nests under "net"
 * in each exception's data.
 */
package npc.sdk.crasher.proto;

import org.json.JSONException;
import org.json.JSONObject;

/** Network state at start-up, sent with each report. */
public class NetInfo {
	private String isp;
	private String netConnected;

	public void setIsp(String isp) {
		this.isp = isp;
	}

	public void setNetConnected(String netConnected) {
		this.netConnected = netConnected;
	}

	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		// A field never set is null, and org.json's put with null leaves that key out.
		obj.put("isp", isp);
		// The connection state goes out under the short key net, not the field's name.
		obj.put("net", netConnected);
		return obj;
	}
}
