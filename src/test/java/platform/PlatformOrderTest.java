/*
 * Runs the script's Pay, saveDB and selectDB actions through Platform.doAction on a debug platform
 * built on a Robolectric activity. channel() installs an SDK and records which methods it
 * implements, and run() pumps the main looper until the action's state leaves State_Doing. Where
 * accounts are kept depends on the static GAME_TYPE: the 80s game uses KeyValueDB, the others a
 * record file.
 */
package platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sdk.NPC_impl;
import com.sdk.PackInitializeConfig;
import com.sdk.base.interfaces.NPCExitListener;
import com.sdk.base.interfaces.NPCInitSDKListener;
import com.sdk.base.interfaces.NPCPayResultListener;
import com.sdk.base.interfaces.SdkInterface;
import com.sdk.base.model.NPCPayInfo;
import com.zenravio.agent.NpcMsgHandler;
import com.zenravio.sdk.caui.FileRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The script's pay and local-storage actions through Platform.doAction. */
@RunWith(RobolectricTestRunner.class)
public class PlatformOrderTest {
	/**
	 * Holds the record file of the file-based account test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Activity activity;
	Platform platform;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		platform = Platform.createPlatformForDebug(activity, new Actionable() {
			@Override
			public void putAction(Object[] data) {
			}
		});
		channel(new NPC_impl());
		// GAME_TYPE is static, so it is reset here after the account test changes it.
		Platform.GAME_TYPE = Platform.GAME_80S;
	}

	void channel(SdkInterface sdk) {
		platform.sdk = sdk;
		sdk.appAttachBaseContext(activity);
		sdk.appOnCreate(platform);
		// Stores the names of the methods the new SDK class implements, replacing the previous
		// SDK's list.
		platform.method_implements = CommonTool.getNamesOfMethodImplementedBy(sdk.getClass());
	}

	/** Runs the action and waits until its background work and main-thread posts are done. */
	int run(String action, Object... args) throws InterruptedException {
		platform.doAction(action, args);
		// Up to 200 rounds of 10 ms, about 2 s: each idles the main looper to run posted work and
		// stops once the state is no longer State_Doing; the last state is returned either way.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (platform.getState() != Platform.State_Doing) {
				break;
			}
			Thread.sleep(10);
		}
		return platform.getState();
	}

	@Test
	public void failedPayIsReportedAsFailure() throws Exception {
		final List<Integer> handled = new ArrayList<Integer>();
		platform.npcMsgHandler = new NpcMsgHandler() {
			@Override
			public void handle(int code, Object value) {
				handled.add(code);
			}
		};
		channel(new SdkInterface() {
			public String[] getGlobalVarStr(PackInitializeConfig c, String agent, String channel) {
				return new String[0];
			}

			public void doAction(String action, Object[] args) {
			}

			public boolean doAction_cover(String action, Object[] args) {
				return false;
			}

			public void Initialize(boolean portrait, boolean debug, NPCInitSDKListener listener) {
			}

			public void login() {
			}

			public void pay(NPCPayInfo payInfo, NPCPayResultListener listener) {
				// Result code 1 makes the pay fail, which Platform turns into State_Fail and one
				// call to npcMsgHandler with that code.
				listener.onPayResult(1, "declined");
			}

			public void exit(NPCExitListener listener) {
			}
		});

		assertEquals(Platform.State_Fail, run(Platform.Pay, "A100", "6", "gems", ""));
		assertEquals(1, handled.size());
		assertEquals(Platform.State_Fail, (int) handled.get(0));
	}

	@Test
	public void accountsAreSavedAndReadBack() throws Exception {
		// The 80s game keeps them in KeyValueDB, commas inside a value included.
		assertEquals(Platform.State_Success, run(Platform.saveDB, "hero", "a,b", "c"));
		assertEquals(Platform.State_Success, run(Platform.selectDB, "hero"));
		assertArrayEquals(new Object[] { "hero", "a,b", "c" }, platform.getResult());

		// The other games keep them as a comma-joined line in a record file.
		Platform.GAME_TYPE = Platform.GAME_ddz;
		// The file-based path writes under the temporary folder instead of app storage.
		platform.sdkAccDir = tmp.getRoot().getPath();
		platform.sdkAccFile = "data.bin";
		assertEquals(Platform.State_Success, run(Platform.saveDB, "acc", "u1", "pw"));
		// Loading another record file first shows that the select still finds the row saved in
		// data.bin.
		FileRecord.loadRecord(platform.sdkAccDir, "other.bin");
		assertEquals(Platform.State_Success, run(Platform.selectDB, "acc"));
		assertArrayEquals(new Object[] { "acc", "u1", "pw" }, platform.getResult());
		// A name that was never saved gives State_Fail.
		assertEquals(Platform.State_Fail, run(Platform.selectDB, "nobody"));
	}
}
