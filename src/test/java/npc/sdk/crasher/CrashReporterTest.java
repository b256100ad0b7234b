/*
 * Drives the crash reporter end to end under Robolectric against a local collector stub. setUp
 * grants the permissions the reporter needs, plants a battery level, swaps the default uncaught
 * handler for a recorder and clears the reporter's singletons; start() then installs the reporter,
 * which passes each crash on to that recorder. The tests cover uploading a crash, keeping it in
 * StartDB while offline and sending it on the next start, and the crash screen, whose dialog
 * buttons end in System.exit, caught here by a temporary SecurityManager. tearDown restores the
 * static state the tests change.
 */
package npc.sdk.crasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.joyplay.fzsy.lib.R;
import com.zenravio.game.CrashHandlerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import npc.sdk.crasher.conf.NetConfig;
import npc.sdk.crasher.conf.ParamPref;
import npc.sdk.crasher.db.StartDB;
import npc.sdk.crasher.proto.HttpSubmit;
import npc.sdk.crasher.stub.CollectorStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import platform.CrashDialog;
import platform.Platform;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
	/**
	 * Flat key and value pairs given to the reporter's init; the devid value comes back in the
	 * uploaded report under app.
	 */
	private static final String[] DEV_INFO = { "devid", "dev-1", "imei", "", "mac", "", "resolution", "1280*720" };

	private Application app;
	private CollectorStub collector;
	private Thread.UncaughtExceptionHandler systemHandler;
	/** What reached the handler that was the default before the reporter (the system's). */
	private final List<Throwable> forwarded = new ArrayList<>();
	private NetworkInfo online;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// ReporterHandler installs nothing without these four permissions.
		PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		pi.requestedPermissions = new String[] { "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
				"android.permission.ACCESS_WIFI_STATE", "android.permission.GET_TASKS" };
		// Each flag marks the permission at the same index in requestedPermissions as granted.
		pi.requestedPermissionsFlags = new int[] { 2, 2, 2, 2 }; // REQUESTED_PERMISSION_GRANTED
		// Sticky, so the reporter finds it whenever it queries the battery: level 45 of scale 100
		// is reported as pow "0.45".
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// Kept so the offline test can restore the original active network after setting it to
		// null.
		online = connectivity().getActiveNetworkInfo();
		systemHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The recorder stands in for the system handler, so crashes the reporter passes on land in
		// forwarded instead of reaching the test runner.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded.add(e));
		// Needed before every test, since a handler installed by an earlier test would otherwise
		// still be in place.
		newProcess();
		collector = new CollectorStub();
	}

	@After
	public void tearDown() {
		// Undoes the static changes of setUp and the tests: security manager, default handler and
		// Platform._this, and stops the collector stub.
		System.setSecurityManager(null);
		Thread.setDefaultUncaughtExceptionHandler(systemHandler);
		collector.stop();
		Platform._this = null;
	}

	@Test
	public void uncaughtCrashIsUploadedWithStackTraceAndDeviceInfo() throws Exception {
		start();
		crashInThread(new IllegalStateException("boom"));

		// The upload is asynchronous, so the test waits up to 10 s for one request; its body is a
		// JSON array whose first entry is the crash.
		JSONObject entry = batch(collector.await("/cpi/crashlog", 1, 10000));
		assertEquals("submit", entry.getString("action"));
		JSONObject data = entry.getJSONObject("data");
		assertTrue(data.getString("st").contains("IllegalStateException: boom"));
		assertEquals("dev-1", data.getJSONObject("app").getString("devid"));
		assertEquals("0.45", data.getJSONObject("dev").getString("pow"));
		// A crash that was sent leaves nothing waiting in StartDB.
		assertNull(new StartDB(app).getLastToSubmit());
	}

	@Test
	public void crashWhileOfflineStaysStoredAndIsSentOnNextStart() throws Exception {
		// With no active network the reporter keeps the crash instead of uploading it.
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		start();
		crashInThread(new IllegalStateException("offline boom"));

		HttpSubmit stored = new StartDB(app).getLastToSubmit();
		assertNotNull(stored);
		assertTrue(((JSONObject) stored.getPostData()).getString("st").contains("offline boom"));
		assertTrue(collector.received("/cpi/crashlog").isEmpty());

		// Simulates a restart: the singleton handler is cleared so start() builds a new one, which
		// finds the stored record.
		newProcess();
		shadowOf(connectivity()).setActiveNetworkInfo(online);
		start();
		JSONObject entry = batch(collector.await("/cpi/crashlog", 1, 10000));
		assertTrue(entry.getJSONObject("data").getString("st").contains("offline boom"));
		// The record may be removed only after the upload is answered, which can follow the stub
		// seeing the request, so this polls up to 5 s.
		for (int i = 0; i < 100 && new StartDB(app).getLastToSubmit() != null; i++) {
			Thread.sleep(50);
		}
		assertNull(new StartDB(app).getLastToSubmit());
	}

	@Test
	public void engineCrashOpensCrashHandlerThatSendsReportAndDialogButtonsExit() throws Exception {
		// The reporter starts the crash screen from Platform._this's activity, so it must be a
		// live one.
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		Platform._this = platformOf(game);
		start();
		RuntimeException engineError = new RuntimeException("script fault");
		// The stack trace is reduced to one engine.GsVM frame, which the uploaded st text is
		// checked for below.
		engineError.setStackTrace(new StackTraceElement[] { new StackTraceElement("engine.GsVM", "run", "GsVM.java", 42) });
		crashInThread(engineError);

		Intent shown = null;
		// Polls up to 5 s for the intent the reporter started from the game activity.
		for (int i = 0; i < 100 && (shown = shadowOf(game).getNextStartedActivity()) == null; i++) {
			Thread.sleep(50);
		}
		assertNotNull(shown);
		assertEquals(CrashHandlerActivity.class.getName(), shown.getComponent().getClassName());

		// The activity sends the report while its dialog shows.
		CrashHandlerActivity handler = Robolectric.buildActivity(CrashHandlerActivity.class, shown).setup().get();
		// The report goes out when the screen is set up, so only 1 s is allowed for it.
		JSONObject data = batch(collector.await("/cpi/crashlog", 1, 1000)).getJSONObject("data");
		assertTrue(data.getString("st").contains("at engine.GsVM.run(GsVM.java:42)"));
		CrashDialog dialog = (CrashDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// Confirm: wipes the game's files, closes and exits.
		File files = new File(Platform.getFilePath());
		// A file in the game's directory, so that confirm's deletion of the directory can be
		// checked.
		assertTrue(new File(files, "save.dat").createNewFile());
		// Confirm exits with status 0 after deleting the whole files directory and finishing only
		// the crash screen; the game activity stays open.
		assertEquals(0, exitStatusOfClick(dialog, R.id.dialog_confirm));
		assertFalse(files.exists());
		assertTrue(handler.isFinishing());
		assertFalse(game.isFinishing());
		// Cancel: closes the game too and exits.
		assertEquals(0, exitStatusOfClick(dialog, R.id.dialog_cancel));
		assertTrue(game.isFinishing());
	}

	@Test
	public void crashHandlerWithUnknownUploadTypeReportsTheErrorAndStillStarts() throws Exception {
		Platform._this = platformOf(Robolectric.buildActivity(Activity.class).setup().get());
		start();
		// Upload type 2 is not accepted by the crash screen, which reports an
		// IllegalStateException for it to /cpi/crash and still shows its dialog.
		app.getSharedPreferences("npc_crash_param", Context.MODE_PRIVATE).edit().putInt("upload_type", 2).commit();
		Intent shown = new Intent(app, CrashHandlerActivity.class).putExtra("arg0", "1")
				.putExtra("data", "engine.GsVM fault").putExtra("uuid", "u-1");

		ActivityController<CrashHandlerActivity> handler = Robolectric.buildActivity(CrashHandlerActivity.class, shown).setup();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		String report = "";
		// Other reports such as the start's register also go to /cpi/crash, so requests are read
		// in order until one holds the error, each waited for up to 10 s.
		for (int i = 1; !report.contains("IllegalStateException: Unexpected value: 2"); i++) {
			CollectorStub.Request request = collector.await("/cpi/crash", i, 10000);
			assertNotNull("the error was not reported", request);
			report = request.decoded();
		}
		// After 10 s the watchdog frees the exit's wait for the report, so a hang ends as a failure.
		Field reported = CrashHandlerActivity.class.getDeclaredField("crashInfpoReported");
		reported.setAccessible(true);
		AtomicBoolean hung = new AtomicBoolean();
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(10000);
				hung.set(true);
				reported.setBoolean(handler.get(), true);
			} catch (InterruptedException | IllegalAccessException e) {
			}
		});
		watchdog.start();
		// If the exit waited on a report that never came, the watchdog would end the wait after 10
		// s and hung would fail the assertion below instead of the test hanging.
		assertEquals(0, exitStatusOfClick((CrashDialog) ShadowDialog.getLatestDialog(), R.id.dialog_cancel));
		// Stops the watchdog's sleep, so it never sets the flag once the exit is done.
		watchdog.interrupt();
		assertFalse("leaving waited for a report that never came", hung.get());
	}

	@Test
	public void crashScreenShowsWhileTheReportIsUnansweredAndLeavingWaitsForIt() throws Exception {
		Platform._this = platformOf(Robolectric.buildActivity(Activity.class).setup().get());
		start();
		// Waits for the first /cpi/crash request so the start's traffic has reached the stub
		// before the collector address is changed.
		assertNotNull(collector.await("/cpi/crash", 1, 10000)); // the start's register is done
		// A collector that leaves the crash log unanswered (the report ends at its timeout) and
		// answers the rest.
		try (ServerSocket slow = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					// Accepts until the server socket closes; crash-log requests are read but
					// neither answered nor closed, so the client waits out its 3000 ms timeout.
					while (true) {
						Socket request = slow.accept();
						if (!new BufferedReader(new InputStreamReader(request.getInputStream())).readLine().contains("/cpi/crashlog")) {
							request.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n{\"en\":0}".getBytes());
							request.close();
						}
					}
				} catch (IOException e) {
				}
			}).start();
			// Points the reporter at the slow collector and gives its requests a 3 s timeout.
			NetConfig.setProtocol("127.0.0.1:" + slow.getLocalPort());
			ParamPref.setTimeout(app, 3000);
			Robolectric.buildActivity(CrashHandlerActivity.class, new Intent(app, CrashHandlerActivity.class)
					.putExtra("arg0", "1").putExtra("data", "engine.GsVM fault").putExtra("uuid", "u-1")).setup();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			// The dialog is up while nothing is stored yet: the screen showed without waiting for
			// the report to fail.
			assertNull("the screen waited for the report", new StartDB(app).getLastToSubmit());
			// Leaving waits for the report: by then the record that got no answer is stored.
			assertEquals(0, exitStatusOfClick((CrashDialog) ShadowDialog.getLatestDialog(), R.id.dialog_cancel));
			// After the timeout the unanswered log was stored for a later start, and the exit came
			// only after that.
			assertNotNull(new StartDB(app).getLastToSubmit());
		}
	}

	@Test
	public void activityNameIsEmptyWhenNoTaskIsRunning() {
		// GET_TASKS is granted (setUp) and the system lists no running task.
		assertEquals("", CrashUtil.activityName(app));
	}

	/** A new process: the reporter's singleton handler and the descriptors it built (a game run before may have) are gone. */
	private static void newProcess() throws Exception {
		// Clears the static handler_ so the next init builds a new handler instead of reusing one
		// from an earlier test.
		Field f = CrashExceptionHandler.class.getDeclaredField("handler_");
		f.setAccessible(true);
		f.set(null, null);
		GlobalValue.getInstance().setAppInfo(null);
		GlobalValue.getInstance().setNetInfo(null);
	}

	private void start() throws InterruptedException {
		CrashReporterApi.init(app, "key-1", "500-10002", collector.host(), false, DEV_INFO);
		// Installation may finish after init returns, so this polls up to 5 s for the reporter's
		// handler to become the default.
		for (int i = 0; i < 100 && !(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashExceptionHandler); i++) {
			Thread.sleep(50);
		}
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashExceptionHandler);
	}

	/** Throws e in a new thread; the reporter handles it, then passes it on to the previous handler. */
	private void crashInThread(RuntimeException e) throws InterruptedException {
		Thread t = new Thread(() -> {
			throw e;
		});
		t.start();
		// Waits up to 20 s for the reporter to finish; the assertions then check that the thread
		// ended and that the same throwable reached the previous handler.
		t.join(20000);
		assertFalse(t.isAlive());
		assertSame(e, forwarded.get(forwarded.size() - 1));
	}

	private static JSONObject batch(CollectorStub.Request request) throws Exception {
		assertNotNull("nothing reached the collector", request);
		return new org.json.JSONArray(request.decoded()).getJSONObject(0);
	}

	private ConnectivityManager connectivity() {
		return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** A Platform for this activity without its SDK start-up (only _this.activity is used here). */
	private static Platform platformOf(Activity activity) throws Exception {
		// allocateInstance runs no constructor or field initializer, so every field but activity
		// keeps its default value.
		Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Platform p = (Platform) ((sun.misc.Unsafe) f.get(null)).allocateInstance(Platform.class);
		p.activity = activity;
		return p;
	}

	/**
	 * Thrown from checkExit, so System.exit stops before the JVM ends and the status travels back
	 * to exitStatusOfClick.
	 */
	private static class ExitCalled extends SecurityException {
		final int status;

		ExitCalled(int status) {
			this.status = status;
		}
	}

	private static int exitStatusOfClick(CrashDialog dialog, int button) {
		// checkPermission allows everything so that only exit is intercepted; checkExit throws to
		// cut System.exit short.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitCalled(status);
			}
		});
		try {
			dialog.findViewById(button).performClick();
			// Reached only when the click did not call System.exit.
			fail("no System.exit");
			return -1;
		} catch (ExitCalled e) {
			return e.status;
		} finally {
			// Removed in every case, so later code can exit and change the security manager
			// normally.
			System.setSecurityManager(null);
		}
	}
}
