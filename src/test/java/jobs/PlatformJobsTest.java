/*
 * Runs each platform script under Robolectric against the sign-in and billing libraries and a
 * game-server gateway on loopback, then checks the printed action results, toasts, dialogs,
 * started screens and what the gateway received. setUp points the platform socket at the gateway
 * through system properties, shortens the message timeout and resets process-wide singletons left
 * by an earlier test; tearDown undoes each of these. play is the driver: it runs frames and
 * advances the main looper's clock, answers "@name" hook requests, confirms or closes dialogs and
 * hands back the account chooser's result, stopping on "done", on the game finishing or after a
 * number of starts.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import engine.ScriptAssembler;
import host.HostGl;
import host.HostRun;
import host.MinimalGame;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import com.joyplay.fzsy.lib.R;
import com.zenravio.sdk.ui.ChildAccountActivity;
import com.zenravio.sdk.view.FinishDialog;
import com.quicksdk.Payment;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.zenravio.sdk.manage.NPCSdkManager;
import com.zenravio.sdk.moudles.CAConstants;
import com.zenravio.sdk.stub.SdkServerStub;
import panda0.natalia.crasher.android.record.KeyValueDB;
import platform.Platform;
import platform.network.GlobalConfig;
import platform.network.MessageManager;
import platform.network.stub.GameGateway;

/**
 * Platform jobs, part 1: each game calls platform actions from its script (the action call, then state and
 * result polled) and prints what came back, against the sign-in and billing stand-ins and a game-server
 * gateway on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostGl.class, AgentAsset.class})
public class PlatformJobsTest {
  // Every system property a test or setUp may set; tearDown clears each one so one test's accounts
  // or failures do not reach the next.
  private static final String[] SETTINGS = {"quicksdk.account", "npcsdk.account", "npcsdk.childAccount",
      "quicksdk.exitDialog", "quicksdk.init", "platform.socket.host", "platform.socket.port"};
  private GameGateway gate;
  private HostRun run;
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  private PrintStream stdout;
  /** What the test does when the game prints "@name" (see hook.cs); each runs once. */
  private final Map<String, Runnable> hooks = new HashMap<>();
  // Holds the message timeout found at setUp, so tearDown can put it back after the shortened one.
  private int timeout;

  @Before
  public void setUp() throws Exception {
    gate = new GameGateway();
    System.setProperty("platform.socket.host", "127.0.0.1");
    System.setProperty("platform.socket.port", "" + gate.port());
    timeout = MessageManager.TIMEOUT_MS;
    // A 3 s timeout lets the "no answer" cases reach their failure state well within play's frame
    // limit.
    MessageManager.TIMEOUT_MS = 3000;
    // what an earlier test's game left in the process
    Field db = KeyValueDB.class.getDeclaredField("instance");
    db.setAccessible(true);
    // Nulls KeyValueDB's static instance through reflection so the next game creates a fresh one
    // instead of reading the last game's stored values.
    db.set(null, null);
    // The billing results are static and are changed by hooks, so each test starts with unpaid and
    // no official payment.
    Payment.getInstance().nextResult = Payment.UNPAID;
    NPCSdkManager.getInstance().nextPayPaid = false;
    stdout = System.out;
    // All output, the game's and play's own "toast"/"dialog"/"started" lines, goes into one buffer
    // that play and the assertions search.
    System.setOut(new PrintStream(printed, true));
  }

  @After
  public void tearDown() throws IOException {
    try {
      if (run != null && run.game != null && run.game.updateThread != null) {
        // A game that is already finishing is paused before it is stopped.
        if (run.game.isFinishing()) run.controller.pause();
        run.stop();
      }
    } finally {
      System.setOut(stdout);
      // Whatever the outcome, the captured output is echoed to the real stdout after it is
      // restored.
      stdout.print(printed);
      // MessageManager is a singleton that outlives the game, so its connection is stopped here
      // and not left for the next test.
      MessageManager.getInstance().stop();
      MessageManager.TIMEOUT_MS = timeout;
      for (String s : SETTINGS) System.clearProperty(s);
      AgentAsset.text = null;
      gate.close();
    }
  }

  private static String text(String resource) throws IOException {
    try (InputStream in = PlatformJobsTest.class.getClassLoader().getResourceAsStream(resource)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Plays games/platform/JOB.cs (with hook.cs) from the launcher's start until it prints "JOB done", ends,
   * or has printed "JOB begins" (once at each start of the script) the given number of times. Meanwhile it runs the
   * hooks the game asks for (then answers through the platform's InitializeConfig) and plays the phone's and the player's part: started screens are printed as
   * "started Name" (the account chooser is run and its answer handed back), shown dialogs as "dialog Name"
   * (the player confirms a FinishDialog and closes any other), and toasts as "toast text".
   */
  private String play(String job, int starts) throws IOException {
    Map<String, byte[]> files = MinimalGame.files();
    // The job script and hook.cs are assembled into one start.cs, so every job can print "@name"
    // and wait for the HookSeen answer.
    files.put("start.cs", ScriptAssembler.assemble(text("games/platform/" + job + ".cs") + "\n"
        + text("games/platform/hook.cs")));
    HostRun.install(files);
    run = new HostRun();
    run.start();
    int scanned = 0;
    int toasts = ShadowToast.shownToastCount();
    int dialogs = ShadowDialog.getShownDialogs().size();
    // At most 3000 frames; each frame is followed by 33 ms of main-looper time so the libraries'
    // posted callbacks and timers run.
    for (int frame = 0; frame < 3000 && !run.game.isFinishing(); frame++) {
      run.runFrames(1, 5000);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33)); // the phone's clock runs on
      String out = printed.toString();
      // split with limit -1 gives one more piece than there are matches, so with starts = 2 the
      // loop stops once "JOB begins" has been printed twice.
      if (out.contains(job + " done") || out.split(job + " begins", -1).length > starts) break;
      int at;
      // Only "@" lines already ended by a newline are taken. scanned moves past each one, so no
      // request is handled twice.
      while ((at = out.indexOf("@", scanned)) >= 0 && out.indexOf('\n', at) > 0) {
        int end = out.indexOf('\n', at);
        scanned = end;
        String name = out.substring(at + 1, end).trim();
        // remove makes each hook run at most once. HookSeen is sent even when no hook is
        // registered for the name, so the script never waits forever for an answer.
        Runnable hook = hooks.remove(name);
        if (hook != null) hook.run();
        run.game.putAction(new Object[] {"InitializeConfig", "HookSeen", "String", name});
      }
      // When the toast count grew, only the text of the latest toast is printed.
      if (toasts < ShadowToast.shownToastCount()) {
        toasts = ShadowToast.shownToastCount();
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
      }
      // Dialogs are taken in the order shown. A FinishDialog is confirmed with its OK button, and
      // any other dialog is closed.
      while (dialogs < ShadowDialog.getShownDialogs().size()) {
        Dialog d = ShadowDialog.getShownDialogs().get(dialogs++);
        System.out.println("dialog " + d.getClass().getSimpleName());
        if (d instanceof FinishDialog) d.findViewById(R.id.button_message_ok).performClick();
        else d.dismiss();
      }
      Intent next;
      // Drains every activity the game started this frame and prints its short class name.
      while ((next = shadowOf(run.game).getNextStartedActivity()) != null) {
        System.out.println("started " + next.getComponent().getShortClassName());
        if (next.getComponent().getClassName().endsWith("ChildAccountActivity")) {
          // The account chooser is built and set up for real, and the result it set is delivered
          // back to the game as if the screen had finished.
          Activity a = Robolectric.buildActivity(ChildAccountActivity.class, next).setup().get();
          shadowOf(run.game).receiveResult(next, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
      }
    }
    return printed.toString();
  }

  private String play(String job) throws IOException {
    // With no limit on starts, only "done" or the game finishing ends the run, and the run must
    // have printed "done".
    String out = play(job, Integer.MAX_VALUE);
    assertTrue(out, out.contains(job + " done"));
    return out;
  }

  private static void has(String out, String line) {
    // Puts the whole output in the failure message so a missing line can be seen in context.
    assertTrue(line + " missing in:\n" + out, out.contains(line));
  }

  @Test
  public void channelStart() throws Exception {
    // When the script announces a major update, the exit confirmation is switched on, so the
    // restart dialog that follows is a FinishDialog that play confirms.
    hooks.put("major update", () -> GlobalConfig.needExitConfirm = true);
    String out = play("channel", 2);
    assertEquals(Platform.GAME_80S, Platform.GAME_TYPE); // package_app s80
    // the build's agent asset is missing: agent 20, channel 2, served by QuickSDK
    has(out, "Agent=20 Channel=2 NPC_SDK=true AppWillCheckExit=true AppNeedPayOrder=false Agent_H5=false IsLowDev=false");
    has(out, "> Initialize state=2");
    // Between the hook line and the dialog only doAction lines may appear, so the dialog must be
    // the direct result of the hook.
    assertTrue(out, out.matches("(?s).*@major update\n(doAction [^\n]*\n)*dialog FinishDialog.*"));
    assertTrue(run.game.isFinishing()); // the player confirmed the restart dialog
    // The confirmed dialog finishes the game before the script can reach its end.
    assertFalse(out.contains("channel done"));
  }

  @Test
  public void channelInitFailure() throws Exception {
    // With init set to fail, the Initialize result must be the failure state, printed right after
    // the settings line.
    System.setProperty("quicksdk.init", "fail");
    String out = play("channel");
    assertTrue(out, out.matches("(?s).*IsLowDev=false\n\\[[0-9:]+\\] > Initialize state=3.*"));
  }

  @Test
  public void login() throws Exception {
    // When the game server offers several child accounts, the chooser is set to pick c2.
    System.setProperty("npcsdk.childAccount", "c2");
    hooks.put("quick account", () -> System.setProperty("quicksdk.account", "qa1"));
    hooks.put("npc account", () -> System.setProperty("npcsdk.account", "na1"));
    // Gateway answers to the sign-in checks, taken in order: a 403, a single account, no answer at
    // all, then a reply with two child accounts.
    gate.logins.add(new Object[] {403, "refused"});
    gate.logins.add(new Object[] {200, "{\"extra\":\"\",\"tokens\":[{\"uid\":\"na1\",\"token\":\"t\",\"status\":0}]}"});
    gate.logins.add(new Object[] {0, null});
    gate.logins.add(new Object[] {200, "{\"extra\":{\"vip\":\"2\"},\"tokens\":[{\"uid\":\"c1\",\"token\":\"t1\",\"status\":1},"
        + "{\"uid\":\"c2\",\"token\":\"t2\",\"status\":1}]}"});
    String out = play("login");
    has(out, "> GetCurUser state=3");
    has(out, "> GetCurUserToken state=3");
    has(out, "> GetCurUserExtra state=3");
    // The empty result comes before the hooks have set any account.
    has(out, "> Login state=3 result=[]\n");
    has(out, "> Login state=2 result=[qa1,token-qa1,quicklogin]");
    has(out, "> NPCLogin state=3 result=[qa1,token-qa1,quicklogin]\n[");
    assertTrue(ShadowToast.showedToast("访问异常，错误码;403"));
    assertTrue(ShadowToast.showedToast("账号异常，请联系客服"));
    // The missing answer times out, and the socket is opened again, so the gateway sees exactly
    // two handshakes (message 1000).
    has(out, "> Login state=5"); // no answer: the socket is made again
    assertEquals(2, gate.received.stream().filter(r -> r.startsWith("1000 ")).count());
    has(out, "started com.zenravio.sdk.ui.ChildAccountActivity");
    // The reply with two accounts starts the chooser screen, and its answer of c2 becomes the
    // login result.
    has(out, "> Login state=2 result=[c2,t2]");
    has(out, "> GetCurUserExtra state=2 result=[vip,2]");
    has(out, "> Login state=2 result=[{\"uid\":\"na1\",\"token\":\"gs-token-na1\",\"status\":1}]");
    has(out, "> GetCurUser state=2 result=[true,null,null,thrid]");
    has(out, "> GetCurUserToken state=2 result=[uid,na1,token,gs-token-na1,status,1]");
    has(out, "> GetCurUserExtra state=2 result=[zone,z1]");
    // the token check the game server got: [appid, agent, channel, uid, token, extra, type]
    assertTrue(gate.received.toString(), gate.received.contains("2011 [\"7\",\"20\",\"2\",\"na1\",\"token-na1\",\"\",\"normal\"]"));
  }

  @Test
  public void loginReplyThatIsNotJsonFails() throws Exception {
    System.setProperty("quicksdk.account", "qa1");
    System.setProperty("npcsdk.account", "na1");
    // A 200 reply whose body is not JSON must end the login check in the failed state.
    gate.logins.add(new Object[] {200, "not json"});
    String out = play("login");
    has(out, "> NPCLogin state=3");
  }

  @Test
  public void logoutAndSwitch() throws Exception {
    System.setProperty("quicksdk.account", "qa1");
    // The hook switches the signed-in account to qa2 through the library while the game runs,
    // which restarts the game.
    hooks.put("switch", () -> {
      System.setProperty("quicksdk.account", "qa2");
      User.getInstance().switchAccount(run.game);
    });
    // Runs until the third start, since both the switch and the logout restart the game.
    String out = play("logout", 3);
    // the switch restarts the game (second start), the logout restarts it again (third start);
    // each start begins by asking the test whether it is ready
    assertTrue(out, out.matches("(?s).*@switch\n(doAction [^\n]*\n)*\\[[0-9:]+\\] @ready\n.*"));
    has(out, "> Login state=2 result=[qa2,token-qa2,quicklogin]");
    assertTrue(out, out.matches("(?s).*> Logout state=2[^\n]*\n(doAction [^\n]*\n)*\\[[0-9:]+\\] @ready\n.*"));
    // split gives one more piece than there are matches, so this checks that exactly one logout
    // happened.
    assertEquals(1, out.split("> Logout").length - 1);
  }

  @Test
  public void accountScreens() throws Exception {
    System.setProperty("npcsdk.account", "na1");
    String out = play("account");
    has(out, "started com.zenravio.sdk.ui.AccountBindActivity");
    has(out, "started com.zenravio.sdk.ui.RealNameAuthActivity");
    // The password screen must not start, since this account shows the toast below instead.
    assertFalse(out, out.contains("ModPwdActivity"));
    has(out, "> getRA_State state=2 result=[0]");
    // play closes each web dialog, and there must be exactly two of them.
    assertEquals(2, out.split("dialog WebDialog").length - 1); // the user centre of each channel, closed
    assertEquals(2, out.split("> UserCenter state=2").length - 1);
    has(out, "toast 只有密码登录账号才支持修改密码");
    has(out, "> submitGameInfo state=2");
    has(out, "> Logout state=2");
    // One "account begins" means the script's own logout did not restart the game.
    assertEquals(1, out.split("account begins").length - 1); // the game's own logout: no restart
  }

  @Test
  public void pay() throws Exception {
    // Each hook sets the result of the next payment before the script pays, giving unpaid,
    // cancelled and then paid.
    hooks.put("paid", () -> Payment.getInstance().nextResult = Payment.PAID);
    hooks.put("cancelled", () -> Payment.getInstance().nextResult = Payment.CANCELLED);
    hooks.put("npc paid", () -> NPCSdkManager.getInstance().nextPayPaid = true);
    String out = play("pay");
    has(out, "> EnablePay state=2 result=[true]");
    has(out, "> GeneratePreOrder state=2 result=[PO-gems-1]");
    has(out, "> GenerateThirdOrder state=2 result=[TO-gems-2]");
    has(out, "> GeneratePreOrder state=5");
    // Two failed payments: the first result is the unpaid default from setUp, the second is
    // cancelled.
    assertEquals(2, out.split("> Pay state=3").length - 1); // unpaid, cancelled
    assertEquals(1, out.split("> Pay state=2").length - 1); // paid
    has(out, "dialog WebDialog\n");
    has(out, "> pay_official state=1");
    has(out, "> getUnVerifiedOrder state=3 result=[TO-gems-2]");
    has(out, "> readPayMesssage state=2 result=[sn1,PO-gems-1]");
    has(out, "> readPayMesssage state=3");
    has(out, "> DoOffcialPay state=1");
    has(out, "> DoOffcialPay state=2");
    has(out, "> getUnVerifiedOrder state=2 result=[6,PO-gems-4]");
    has(out, "> VerifiedOrder state=2");
    // Once the order is verified, no unverified order is left and both fields come back as jsnull.
    has(out, "> getUnVerifiedOrder state=3 result=[jsnull,jsnull]");
    // the order the game server was asked for carries the script's arguments
    assertTrue(gate.received.toString(), gate.received.contains("3000 [\"gems\",\"6\"]"));
  }

  @Test
  public void roleInfo() throws Exception {
    SdkServerStub tracking = new SdkServerStub();
    String[] common = CAConstants.URL_log_common;
    // Points the role-log URLs at a local tracking server for this test. The old array is put back
    // in the finally block, since the field is static.
    CAConstants.URL_log_common = new String[] {tracking.url() + "/log/common"};
    String out;
    try {
      out = play("role");
      // The posts are sent apart from the game's frames, so this waits up to 100 × 50 ms for two
      // of them.
      for (int i = 0; i < 100 && tracking.received.size() < 2; i++) Thread.sleep(50);
      String posts = tracking.received.toString();
      assertTrue(posts, posts.contains("rolename=Hero&rolepk=r9&serverid=s1&servername=Server+One"));
      assertTrue(posts, posts.contains("synroleinfo=true") && posts.contains("register=true"));
    } finally {
      CAConstants.URL_log_common = common;
      tracking.stop();
    }
    has(out, "> CreateRole2 state=2");
    has(out, "> Register state=2");
    has(out, "> submitGameInfo state=2");
    assertEquals(2, out.split("> Level_up state=2").length - 1);
    // The role info the library last received must hold the values the script passed.
    Map<String, String> role = User.getInstance().lastRoleInfo.values;
    assertEquals("s1 Server One r9 Hero 13 4 1700000000", role.get("ServerID") + " " + role.get("ServerName") + " "
        + role.get("GameRoleID") + " " + role.get("GameRoleName") + " " + role.get("GameUserLevel") + " "
        + role.get("VipLevel") + " " + role.get("RoleCreateTime"));
    // The last role call was not a role creation.
    assertFalse(User.getInstance().lastRoleCreate);
  }

  @Test
  public void socketAndServerLists() throws Exception {
    // Gateway answers for the two server-list requests.
    gate.lists.put("2000zone1", "{\"zone1\":[\"s1|Alpha\",\"s2|Beta\"]}");
    gate.lists.put("2001p1", "{\"p1\":[\"s3|Gamma\"]}");
    // A handshake with appid "old" is answered as out of date; the test expects it as the first of
    // three handshakes.
    gate.outdated.add("old");
    hooks.put("reconnected", () -> {
      // When the script reports a reconnect, this waits up to 100 × 20 ms for the third handshake
      // before the script goes on.
      for (int i = 0; i < 100 && gate.received.stream().filter(r -> r.startsWith("1000 ")).count() < 3; i++) {
        HostRun.idle(Duration.ofMillis(20));
      }
    });
    String out = play("socket");
    has(out, "> ServerList state=5 result=[]");
    has(out, "> InitializeSocket state=7");
    has(out, "> InitializeSocket state=6");
    has(out, "> GetServerList state=2 result=[s1|Alpha,s2|Beta]");
    has(out, "> GetServerList state=2 result=[]");
    has(out, "> ServerPageList state=2");
    has(out, "> GetServerPageList state=2 result=[s3|Gamma]");
    has(out, "> ServerList state=5 result=[s3|Gamma]");
    // split gives one more piece than there are matches, so this checks for exactly two successful
    // server lists.
    assertEquals(2, out.split("> ServerList state=2").length - 1);
    // each handshake sends [appid, agent, channel, native agent, native channel]
    assertEquals("[1000 [\"old\",\"20\",\"2\",\"20\",\"2\"], 1000 [\"7\",\"20\",\"2\",\"20\",\"2\"], "
        + "1000 [\"7\",\"20\",\"2\",\"20\",\"2\"]]",
        gate.received.stream().filter(r -> r.startsWith("1000")).collect(Collectors.toList()).toString());
  }

  @Test
  public void exitAndLifecycle() throws Exception {
    // The library records its lifecycle calls in a static list, so the list is cleared before the
    // game starts.
    Sdk.getInstance().calls.clear();
    String out = play("exit", 2);
    has(out, "> Initialize state=2");
    // The game finishes by itself, so play stops before a second start.
    assertTrue(run.game.isFinishing()); // the channel has no exit dialog of its own: the SDK ends the game
    assertEquals("[onCreate, onStart, onResume]", Sdk.getInstance().calls.toString());
    // Pausing and stopping by hand must reach the library as onPause and onStop after the calls
    // already recorded.
    run.controller.pause();
    run.game.onStop();
    assertEquals("[onCreate, onStart, onResume, onPause, onStop]", Sdk.getInstance().calls.toString());
  }

  @Test
  public void officialBuild() throws Exception {
    // Gives the build an agent asset, so the Agent and Channel values printed below come from it.
    AgentAsset.text = "600,3";
    hooks.put("npc account", () -> System.setProperty("npcsdk.account", "na1"));
    hooks.put("npc paid", () -> NPCSdkManager.getInstance().nextPayPaid = true);
    // When the script asks, the library logs out, which restarts the game; the test expects two
    // starts in all.
    hooks.put("sdk logout", () -> NPCSdkManager.getInstance().logout(run.game));
    String out = play("official", 3);
    has(out, "Agent=500 Channel=10600 NPC_SDK=true Agent_H5=false");
    has(out, "> Login state=3 result=[");
    has(out, "> Login state=2 result=[na1,token-na1]");
    has(out, "> GetCurUser state=2 result=[true,na1,token-na1,normal]");
    has(out, "started com.zenravio.sdk.ui.ModPwdActivity");
    has(out, "> Pay state=1");
    has(out, "> Pay state=2");
    has(out, "> getUnVerifiedOrder state=2 result=[30,PO-8]");
    // split gives one more piece than there are matches, so this checks for exactly two starts.
    assertEquals(2, out.split("official begins").length - 1); // the SDK's logout restarted the game
    assertTrue(run.game.isFinishing()); // then the script's exit went to the SDK
  }
}
