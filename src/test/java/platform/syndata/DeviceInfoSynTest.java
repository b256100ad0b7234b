/*
 * Checks that the DeviceInfoSyn singleton's report, parsed from sysData.toJson(), carries a
 * timestamp in seconds close to the clock, and that its step moves from 1 to 2 after enterSubmit.
 */
package platform.syndata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoSynTest {

	@Test
	public void reportCarriesWholeSecondsAndStepTwoOnceARoleIsIn() throws Exception {
		DeviceInfoSyn syn = DeviceInfoSyn.getInstance();
		long now = System.currentTimeMillis() / 1000L;
		JSONObject report = new JSONObject(syn.sysData.toJson());
		long ts = Long.parseLong(report.getString("timestamp"));
		// A timestamp in milliseconds would be about a thousand times now, so the 2-second window
		// rejects it.
		assertTrue(Math.abs(ts - now) <= 2);
		assertEquals(1, report.getInt("step"));

		syn.enterSubmit("s1", "r9");
		assertEquals(2, new JSONObject(syn.sysData.toJson()).getInt("step"));
	}
}
