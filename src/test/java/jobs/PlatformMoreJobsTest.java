/*
 * Robolectric tests that run small scripted games against platform actions, then check what they
 * printed, what a local stub server received, and the files, dialogs and activities they left
 * behind. Before each test an SdkServerStub starts and the static log and QR endpoint arrays of
 * CAConstants are pointed at it. After each test the stub stops and the saved endpoints, including
 * the crash-listen URL, are put back. play loads a job script from the test resources, fills in
 * its placeholders, appends the shared act.cs, assembles the result and plays it through JobGame
 * until the job reports it is done.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import com.zenravio.game.CrashHandlerActivity;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import npc.sdk.crasher.CrashExceptionHandler;
import npc.sdk.crasher.GlobalValue;
import npc.sdk.crasher.stub.CollectorStub;
import platform.CrashDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;
import com.joyplay.fzsy.lib.R;
import com.zenravio.sdk.qrcode.QrCodeTools;
import adapter.AdaIO;
import com.sdk.agent.FPointInvoke;
import com.sdk.agent.StartVideoActivity;
import com.telveza.SPUtil;
import com.tendcloud.tenddata.TCAgent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.stub.SdkServerStub;
import engine.ScriptAssembler;
import host.HostGl;
import host.HostRun;
import host.JobGame;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.List;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import platform.Platform;
import platform.common.MemorySpaceCheck;
import platform.syndata.DeviceInfoSyn;
import utils.GlobalTrustedServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Platform jobs, part 2: each game calls platform actions from its script and prints what came back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGl.class)
public class PlatformMoreJobsTest {
  /**
   * A fresh stub for each test, created in serve and stopped in stop; tests read its received
   * requests and fill its files.
   */
  private SdkServerStub server;

  /**
   * Original static endpoint values, captured at construction so stop can restore them and later
   * tests see the real settings.
   */
  private final String[] logCommon = CAConstants.URL_log_common, qrcode = CAConstants.URL_qrcode;
  /**
   * Saved although serve never replaces it, because the crash test overwrites URL_listenCrash and
   * stop must undo that.
   */
  private final String listenCrash = CAConstants.URL_listenCrash;

  @Before
  public void serve() throws IOException {
    server = new SdkServerStub();
    // Each endpoint becomes a one-element array on the stub, so log and QR requests from the game
    // reach the local server.
    CAConstants.URL_log_common = new String[] {server.url() + "/log/common"};
    CAConstants.URL_qrcode = new String[] {server.url() + "/qrcode"};
  }

  @After
  public void stop() {
    // The stub is stopped before the statics are restored; the order is free because both steps
    // always run.
    server.stop();
    CAConstants.URL_log_common = logCommon;
    CAConstants.URL_qrcode = qrcode;
    CAConstants.URL_listenCrash = listenCrash;
  }

  /**
   * Reads a classpath resource whole and decodes it as UTF-8; the stream is closed by
   * try-with-resources.
   */
  private static String text(String resource) throws IOException {
    try (InputStream in = PlatformMoreJobsTest.class.getClassLoader().getResourceAsStream(resource)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Plays games/platform2/JOB.cs (with the Act_2 helper of act.cs) from the launcher's start until it
   * has printed "JOB done", running eachFrame (if any) between frames; returns what it printed.
   */
  static String play(String job, String server) throws IOException {
    return play(job, server, null);
  }

  static String play(String job, String server, Runnable eachFrame) throws IOException {
    // The script carries placeholders: @SERVER@ becomes the given base URL and @PACKAGE@ the test
    // application's package name.
    String listing = text("games/platform2/" + job + ".cs").replace("@SERVER@", server)
        .replace("@PACKAGE@", RuntimeEnvironment.getApplication().getPackageName());
    // act.cs is appended after the job's own listing so its helpers assemble into the same
    // start.cs, the only file the game is given.
    String out = JobGame.playUntil(
        Map.of("start.cs", ScriptAssembler.assemble(listing + "\n" + text("games/platform2/act.cs"))),
        job + " done", 60000, 2, eachFrame);
    // The whole output is the failure message, so a job that never finishes shows how far it got.
    assertTrue(out, out.contains(job + " done"));
    return out;
  }

  /**
   * Plain substring check; a caller adds a trailing "\n" when the result must end exactly at the
   * bracket.
   */
  private static void has(String out, String line) {
    assertTrue(line + " missing in:\n" + out, out.contains(line));
  }

  /** The phone's contacts: two people. */
  public static class Contacts extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Ignores the URI, selection and order and always returns the same two rows.
     * MatrixCursor.addRow rejects a row whose length differs from cols, so a caller must ask for
     * exactly two columns.
     */
    @Override public Cursor query(Uri u, String[] cols, String sel, String[] args, String order) {
      MatrixCursor c = new MatrixCursor(cols);
      c.addRow(new Object[] {"Ann", "138-0013 8000"});
      c.addRow(new Object[] {"Bo", "021 555"});
      return c;
    }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void deviceAndLocalData() throws Exception {
    // Registers the provider under the contacts authority, so the script's contact query reaches
    // these two rows.
    Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
    String out = play("device", server.url());
    has(out, "> DeviceInfo state=2 result=[" + Platform.deviceInfo.get("resolution") + "]");
    has(out, "> DeviceInfo state=3");
    has(out, "> MachineState state=2 result=[");
    Matcher free = Pattern.compile("> FreeDisk state=2 result=\\[(\\d+)\\]").matcher(out);
    assertTrue(out, free.find()); // MB free on the storage, as the phone's storage says (give or take what others write meanwhile)
    // Free space is compared in MB with a tolerance of 64, since other writers can change it while
    // the job runs.
    assertEquals(MemorySpaceCheck.getSDAvailableSize() / 1024 / 1024, Long.parseLong(free.group(1)), 64);
    has(out, "\"platform\":\"android\",\"mac\":\"02:00:00:00:00:00\"");
    has(out, "IsLowDev=false");
    has(out, "> saveDB state=2");
    // One select finds a stored row and a later one finds nothing; the "\n" keeps a longer result
    // from matching.
    has(out, "> selectDB state=2 result=[hero,lv9,gold,12]\n");
    has(out, "> selectDB state=2 result=[]\n");
    has(out, "> sdkExtendDataGet state=2 result=[dark]\n");
    has(out, "> sdkExtendDataSet state=3");
    has(out, "> GetClipboardTxt state=3");
    has(out, "> GetClipboardTxt state=2 result=[invite 7788]");
    // Separators and spaces are stripped from the numbers: "138-0013 8000" becomes 13800138000 and
    // "021 555" becomes 021555.
    has(out, "> Contacts state=2 result=[Ann,13800138000,Bo,021555]");
  }

  @Test
  public void trackingEventsReachTheServerAndLaunchDaysFire() throws Exception {
    ShadowLog.clear();
    String out = play("tracking", server.url());
    has(out, "> getDeviceInfoReceiveData state=2 result=[]");
    // Waits up to 100 polls of 50 ms for two requests, then 300 ms more so a late third request
    // would still fail the count.
    for (int i = 0; i < 100 && server.received.size() < 2; i++) Thread.sleep(50);
    Thread.sleep(300);
    assertEquals(server.received.toString(), 2, server.received.size()); // the key without a value sends nothing
    String sent = server.received.toString();
    // Values arrive form-encoded, so the space in "Ann Lee" appears as "+".
    assertTrue(sent, sent.contains("&hero=Ann+Lee&") && sent.contains("&stage=3&") && sent.contains("&page=shop&"));
    // Each event carries the same fixed parameters and ends with a 32-character lowercase hex
    // token.
    for (String event : server.received)
      assertTrue(event, event.startsWith("/log/common?agent=20&") && event.contains("&channel=2&")
          && event.contains("&game=1&") && event.matches(".*&token=[0-9a-f]{32}"));
    // the device sync plugin, turned on and started with the game's key, has gathered the device's facts
    DeviceInfoSyn.SysData facts = DeviceInfoSyn.getInstance().sysData;
    assertEquals("key-77", facts.udid);
    assertEquals(Platform.deviceInfo.get("resolution"), facts.resolution);
    assertFalse(facts.baseband.isEmpty());
    assertEquals("20", TCAgent.channel);
    assertTrue(TCAgent.reportUncaughtExceptions);

    // launches on the first, third and seventh day after the first one
    Context app = RuntimeEnvironment.getApplication();
    // For day 1, 2, 3 and 7 the launch date under key "start<day>_" plus ApplicationLanch is set
    // that many days back, and then a launch is reported for the same key.
    for (int day : new int[] {1, 2, 3, 7}) {
      Calendar c = Calendar.getInstance();
      c.add(Calendar.DATE, -day);
      SPUtil.spSetStr(app, "start" + day + "_" + FPointInvoke.ApplicationLanch, new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()));
      FPointInvoke.getInstance().applicationLanch(app, "start" + day);
    }
    List<String> events = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDKTracking")) events.add(item.msg);
    // Exactly these four events must be logged under SDKTracking, in this order, one for each call
    // above.
    assertEquals(List.of("[fb_mobile_purchase]", "[fb_mobile_content_view]", "[fb_mobile_rate]", "[fb_mobile_spent_credits]"), events);
  }

  @Test
  public void voiceChat() throws Exception {
    // The voice job talks to no server, so the placeholder is filled with an empty string.
    String out = play("gme", "");
    has(out, "> GME_audio_stop_record state=3");
    has(out, "> GME_audio_upload state=2 result=[local%3A%2F");
    has(out, "> GME_audio_play state=2");
    has(out, "> GME_audio_length state=2 result=[0]");
    has(out, "> GME_audio_text state=3");
    has(out, "> GME_get_speaklevel state=2 result=[0]");
    has(out, "> GME_Real_time_enableRoom state=2");
    has(out, "> GME_Real_time_getMicState state=2 result=[1]");
    has(out, "> GME_Get_userState state=2 result=[player9,room-5,1,1,4]");
    has(out, "> GME_Real_time_getMicState state=2 result=[0]");
    has(out, "> GME_Real_time_getSpeakerState state=2 result=[0]");
    has(out, "> GME_Real_time_exitRoom state=2");
    has(out, "> GME_Real_time_exitRoom state=3");
  }

  @Test
  public void patchFiles() throws Exception {
    server.files.put("/patch/extra/hello.txt", "hello patch".getBytes(StandardCharsets.UTF_8));
    // A 3000-byte file in a subfolder checks that nested folders are created on install.
    server.files.put("/patch/extra/more/b.te", new byte[3000]);
    server.files.put("/patch/extra/cut.bin", new byte[200000]);
    // The stub cuts this download short, so the fetch of cut.bin must fail.
    server.cut.add("/patch/extra/cut.bin");
    String out = play("patch", server.url());
    has(out, "> GetUpdateDir state=2 result=[" + Platform.getFilePath() + "/game/update]");
    has(out, "> MicroOutUpdate state=2 result=[true]");
    File patch = HostRun.patchFolder();
    assertEquals("hello patch", new String(Files.readAllBytes(new File(patch, "extra/hello.txt").toPath()), StandardCharsets.UTF_8));
    assertEquals(3000, new File(patch, "extra/more/b.te").length());
    // cut off half-way, outside the game folder, not on the server: each fails, nothing is installed
    has(out, "> MicroOutUpdate state=3 result=[true]\n");
    // Neither the finished file nor its .tmp partial may survive the failed download.
    assertFalse(new File(patch, "extra/cut.bin").exists() || new File(patch, "extra/cut.bin.tmp").exists());
    assertFalse(server.received.toString(), server.received.toString().contains("escape"));
    assertFalse(new File(patch, "extra/none.txt").exists());
    // already there: nothing fetched, no restart
    has(out, "> MicroOutUpdate state=2 result=[false]");
    // hello.txt was requested once only, proving the repeat update used the copy already
    // installed.
    assertEquals(1, server.received.stream().filter(r -> r.startsWith("/patch/extra/hello.txt")).count());
    has(out, "> ExtractPlugin state=2"); // this build ships no plugin.txt: nothing to extract

    // the extraction of plugin.txt's names refuses one that leads out of the game folder
    File game = new File(Platform.getFilePath(), "game");
    // copyAssetsToUpdate is private, so it is reached by reflection and called on the
    // Platform._this instance; names are separated by "|".
    Method copy = Platform.class.getDeclaredMethod("copyAssetsToUpdate", String.class);
    copy.setAccessible(true);
    copy.invoke(Platform._this, "../../escaped.bin|inside.bin");
    // A name with ".." must not be written next to the game folder, while a plain name lands in
    // update.
    assertFalse(new File(game, "../escaped.bin").exists());
    assertTrue(new File(game, "update/inside.bin").exists()); // (not in this build's assets, so left empty)
  }

  @Test
  public void qrCodes() throws Exception {
    server.qrUrl = "https://login.example/qr?t=abc";
    String out = play("qr", server.url());
    // The QR image sits in the latest alert dialog, under R.id.image_QrCode.
    ImageView view = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.image_QrCode);
    Bitmap bmp = ((BitmapDrawable) view.getDrawable()).getBitmap();
    // the code of the text (QrCodeToolsTest reads such a code back to its text)
    assertTrue(bmp.sameAs(QrCodeTools.getInstance().createQrCode(JobGame.last.game, "https://invite.example/c?code=42")));
    has(out, "> GetQrCode state=2 result=[https://login.example/qr?t=abc]");
    // The first request the stub received must be the QR call, carrying the game and a device
    // parameter.
    assertTrue(server.received.get(0), server.received.get(0).startsWith("/qrcode?game=1&dev="));
  }

  @Test
  public void webPagesAndLinks() throws Exception {
    server.files.put("/notice.xml", "<notice><line>Maintenance at 4</line></notice>".getBytes(StandardCharsets.UTF_8));
    server.files.put("/notice.html", "<html><body><p>News</body>".getBytes(StandardCharsets.UTF_8));
    // A 16-byte startvideo.mp4 in the base directory makes the start-video path open its activity.
    Files.write(new File(AdaIO.getBaseDirectory(), "startvideo.mp4").toPath(), new byte[16]);
    List<String> opened = new ArrayList<>();
    String out = play("web", server.url(), () -> {
      // Runs between frames and drains every started activity. An intent with no component is a
      // link, and only its data string is recorded.
      for (Intent i; (i = shadowOf(JobGame.last.game).getNextStartedActivity()) != null; ) {
        if (i.getComponent() == null) {
          opened.add(i.getDataString());
          continue;
        }
        // the start video plays to its end, and its activity answers the game
        StartVideoActivity video = Robolectric.buildActivity(StartVideoActivity.class, i).setup().get();
        // The VideoView is the first child of the content view; firing its completion listener
        // ends the video.
        shadowOf((VideoView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0)).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
        // The video activity's result code is handed back to the game, as if it had returned.
        shadowOf(JobGame.last.game).receiveResult(i, shadowOf(video).getResultCode(), null);
      }
    });
    List<String> pages = new ArrayList<>();
    // Collects the last URL loaded by the WebView of each shown WebDialog, in the order the
    // dialogs were shown.
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d instanceof com.zenravio.sdk.view.WebDialog) {
        WebView web = (WebView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        pages.add(shadowOf(web).getLastLoadedUrl());
      }
    }
    assertEquals(List.of(server.url() + "/notice.html", server.url() + "/help.html"), pages);
    has(out, "> paseXml state=2 result=[<notice><line>Maintenance at 4</line></notice>]");
    has(out, "> paseXml state=3");
    has(out, "> giveAMark state=2");
    has(out, "> giveAMark state=3");
    has(out, "> checkPackage state=2");
    has(out, "> checkPackage state=3");
    // Splitting on either marker gives one more piece than there are matches, so 4 pieces means
    // three results: two links and one PlayGC.
    assertEquals(4, out.split("> jumpPackageOrUrl state=2|> PlayGC state=2").length); // both links opened
    has(out, "> PlayGC state=2");
    assertEquals(Set.of("market://details?id=com.rate.me", "https://forum.example/t/1", "game://open/mail",
        "https://store.example/other"), new HashSet<>(opened));
    GlobalTrustedServer trusted = GlobalTrustedServer.getInstance();
    assertTrue(trusted.HostNameVerifyier("cdn.mygame.example") && trusted.HostNameVerifyier("me.sample-host.example"));
    assertFalse(trusted.HostNameVerifyier("elsewhere.example"));
    // A 40-hex-digit signature must pass checkServerSign.
    assertTrue(trusted.checkServerSign("00112233445566778899AABBCCDDEEFF00112233"));
  }

  /** What the crash reporter keeps for its process (its handler, the descriptors it built) is gone. */
  private static void newProcess() throws Exception {
    // handler_ is a static field, so it is cleared with a null target; the reporter can then
    // install itself again.
    Field handler = CrashExceptionHandler.class.getDeclaredField("handler_");
    handler.setAccessible(true);
    handler.set(null, null);
    GlobalValue.getInstance().setAppInfo(null);
    GlobalValue.getInstance().setNetInfo(null);
  }

  @Test
  public void crashListeningCapturesShowsAndUploads() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // the reporter installs itself only with these four permissions
    PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
    pi.requestedPermissions = new String[] {"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.ACCESS_WIFI_STATE", "android.permission.GET_TASKS"};
    // One flag for each requested permission, keeping both arrays the same length.
    pi.requestedPermissionsFlags = new int[] {2, 2, 2, 2};
    // Clears any reporter state left by an earlier test, so the game's start installs a fresh one.
    newProcess();
    // Saved so the finally block can restore the JVM-wide handler for later tests.
    Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
    List<Throwable> forwarded = new ArrayList<>();
    // Stands in as the previous handler; the reporter must pass the crash on to it, as checked
    // below.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> forwarded.add(e));
    CollectorStub collector = new CollectorStub();
    CAConstants.URL_listenCrash = "http://127.0.0.1:9"; // where the platform's start points it; the game moves it
    try {
      play("crash", collector.host());
      // Waits up to about 5 s for the reporter to replace the default handler.
      for (int i = 0; i < 100 && !(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashExceptionHandler); i++) Thread.sleep(50);
      assertEquals("key-9", GlobalValue.getInstance().appkey);

      RuntimeException fault = new RuntimeException("script fault");
      // A single known frame, so the uploaded log can be searched for exactly that line.
      fault.setStackTrace(new StackTraceElement[] {new StackTraceElement("engine.GsVM", "execute", "GsVM.java", 142)});
      Thread t = new Thread(() -> { throw fault; });
      t.start();
      // Waits up to 20 s for the thread's uncaught exception to go through the handlers.
      t.join(20000);
      assertEquals(List.of(fault), forwarded);
      Intent shown = null;
      // Polls up to about 5 s for the crash activity the reporter starts.
      for (int i = 0; i < 100 && (shown = shadowOf(JobGame.last.game).getNextStartedActivity()) == null; i++) Thread.sleep(50);
      assertEquals(CrashHandlerActivity.class.getName(), shown.getComponent().getClassName());
      Robolectric.buildActivity(CrashHandlerActivity.class, shown).setup();
      assertTrue(ShadowDialog.getLatestDialog() instanceof CrashDialog);
      boolean uploaded = false;
      // Awaits the n-th crash-log upload for up to 10 s each time, stopping once one contains the
      // frame or no further upload arrives.
      for (int n = 1; !uploaded && collector.await("/cpi/crashlog", n, 10000) != null; n++)
        uploaded = collector.received("/cpi/crashlog").get(n - 1).decoded().contains("at engine.GsVM.execute(GsVM.java:142)");
      assertTrue(uploaded);
    } finally {
      // Restores the default handler and clears reporter state even when an assertion fails, then
      // stops the collector.
      Thread.setDefaultUncaughtExceptionHandler(system);
      newProcess();
      collector.stop();
    }
  }
}
