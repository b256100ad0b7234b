/*
 * Checks single engine rules directly instead of through a played game. Listings are assembled and
 * stored with PatchFiles in a temporary folder, run on a GsVM made by start(), and their error
 * messages are caught by failure(). Other tests drive page broadcasts through PageStack, records
 * through Record, and the bound checks of Toolkit's random numbers. Tests that touch static state
 * (PageStack.stacks, Record.selectedName, the Log global) clear it again at their end.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import adapter.PatchFiles;
import common.PageStack;
import common.Record;
import common.ScriptCommands;
import common.ScriptObj;
import common.Toolkit;
import core.ObjVector;
import engine.EngineBoot;
import engine.EngineException;
import engine.GsManager;
import engine.GsVM;
import engine.ScriptAssembler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Rules and error paths that the jobs of ScriptCoreJobsTest rest on. */
public class ScriptCoreRulesTest {
  /**
   * A fresh folder for each test holds the assembled patch files.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  static final String INCLUDE = ScriptAssembler.nameWithHash(205528677, 1);
  /**
   * Each page's Main_0 loop calls WAIT with an int 0 argument.
   */
  static final String WAIT = ScriptAssembler.nameWithHash(1252859529, 0);

  /**
   * The VM is stored in page.vm and returned, and nothing runs until the test calls execute().
   */
  private GsVM start(String name, String listing) throws Exception {
    PatchFiles.put(tmp.getRoot(), name, ScriptAssembler.assemble(listing));
    ScriptCommands page = new ScriptCommands(null, new PageStack(null, false, false));
    page.vm = GsVM.createVm(page, 16, 32, 256, name, true);
    return page.vm;
  }

  /**
   * Returns the message of the EngineException thrown by execute(). fail() always throws, so the
   * return null after it is never reached but is needed for the method to compile.
   */
  private static String failure(GsVM vm) {
    try {
      vm.execute();
    } catch (EngineException e) {
      return e.getMessage();
    }
    fail("no error");
    return null;
  }

  @Test
  public void callByNameNeedsOneArgumentLessAndIncludeRefusesADefinedName() throws Exception {
    PatchFiles.put(tmp.getRoot(), "rule_mod.cs", ScriptAssembler.assemble(String.join("\n",
        "function Twice_1", "  set 0", "  load 0", "  int 2", "  mul", "  ret")));
    // The snippet pushes the module name, calls the builtin with one argument and pops its result.
    // Pasted twice, it includes the same module twice.
    String include = "  str \"rule_mod.cs\"\n  builtin 205528677 1\n  pop\n";
    // the name counts as an argument of the call, so a call with 3 arguments runs a function of 2
    assertEquals("Don't call function Twice_1", failure(start("rule_call.cs", "function Main_0\n" + include
        + "  str \"Twice_1\"\n  int 1\n  int 2\n  builtin -1442983379 3 10\n  null\n  ret")));
    // a second include of the same module finds its names taken
    assertEquals("Already define function Twice_1", failure(start("rule_twice.cs", "function Main_0\n" + include + include
        + "  null\n  ret")));
  }

  @Test
  public void childSizesHaveFloorsAndAreUsedOnce() throws Exception {
    // Two children are made from Idle: the first after the size builtin, the second with no sizes
    // set.
    GsVM vm = start("rule_sizes.cs", String.join("\n", "function Main_0",
        "  int 4", "  int 8", "  int 300", "  builtin 168237322 3", "  pop", // frames, stack, locals of the next child
        "  str \"Idle\"", "  builtin -1161610552 1", "  pop",
        "  str \"Idle\"", "  builtin -1161610552 1", "  pop",
        "  null", "  ret",
        "function Idle_0", "  builtin 1252859529 0", "  pop", "  null", "  ret"));
    vm.execute();
    // children holds the VMs in the order they were created.
    GsVM sized = (GsVM) vm.children.get(0);
    GsVM plain = (GsVM) vm.children.get(1);
    // The 4 frames and 8 stack slots asked for come out as 16 and 32, while the 300 locals are
    // kept. The plain child gets 64 locals, so the sizes applied only to the first child.
    assertEquals(16, sized.frames.length);
    assertEquals(32, sized.stack.length);
    assertEquals(300, sized.locals.length);
    assertEquals(64, plain.locals.length);
  }

  @Test
  public void aBroadcastSpreadsAnArrayOverTheArgumentsAndMayStopAtTheTopStack() throws Exception {
    GsManager manager = EngineBoot.boot(tmp.getRoot());
    // Emptied so that only the two pages opened here receive the broadcast.
    PageStack.stacks.clear();
    for (String page : new String[] {"rule_low.cs", "rule_high.cs"}) {
      // Add_2 appends the page letter and both arguments to the global Log.
      // "rule_high.cs".charAt(5) is 'h', so with [1, "x"] the high page adds "h1x".
      PatchFiles.put(tmp.getRoot(), page, ScriptAssembler.assemble(String.join("\n",
          "function Main_0", "loop:", "  int 0", "  call " + WAIT, "  pop", "  jump loop",
          "function Add_2", "  set 1", "  set 0",
          "  str \"Log\"", "  int 1", "  str \"Log\"", "  int 1", "  get global",
          "  str \"" + page.charAt(5) + "\"", "  add", "  load 0", "  add", "  load 1", "  add", "  put global",
          "  null", "  ret")));
      PageStack.open(manager, page, false, false);
    }
    GsVM.setGlobal("Log", new ScriptObj(""));
    ObjVector pair = new ObjVector();
    pair.append(new ScriptObj(1));
    pair.append(new ScriptObj("x"));
    // The returned count is the number of pages that ran Add_2. The two-element array fills its
    // two parameters.
    assertEquals(2, PageStack.dispatch("Add_2", new ScriptObj(pair), false, null));
    assertEquals("h1xl1x", GsVM.getGlobal("Log").getStr()); // top stack first
    // With true the broadcast stops after the top stack: only the high page runs, and the count is
    // 1.
    assertEquals(1, PageStack.dispatch("Add_2", new ScriptObj(pair), true, null));
    assertEquals("h1xl1xh1x", GsVM.getGlobal("Log").getStr());
    PageStack.stacks.clear();
  }

  @Test
  public void recordsNeedAFileSelectedAndLoadAddsToTheEntries() {
    // Record files go to the temporary folder, and a null selectedName makes Record.get throw.
    adapter.AdaIO.baseDirectory = tmp.getRoot().getAbsolutePath() + "/";
    Record.selectedName = null;
    try {
      Record.get("level");
      fail();
    } catch (EngineException e) {
      assertEquals("Haven't select data", e.getMessage());
    }
    Record.select("rule.rec");
    Record.set("a", new ScriptObj(1));
    Record.save();
    Record.set("b", new ScriptObj(2)); // set after save, before load: kept beside the loaded ones
    Record.load();
    assertEquals(1, Record.get("a").getNum());
    assertEquals(2, Record.get("b").getNum());
    // After remove, the entries are gone, so the earlier key reads as null.
    Record.remove();
    assertNull(Record.get("a"));
    Record.selectedName = null;
  }

  @Test
  public void randomBoundsAreChecked() {
    // Each bound set must throw a RuntimeException whose message is built from the bounds: {8, 5}
    // expects "invalid lower:8 upper:5".
    for (int[] bounds : new int[][] {{0}, {0, 3}, {8, 5}}) {
      try {
        if (bounds.length == 1) Toolkit.getRandomInt(bounds[0]);
        else Toolkit.getRandomInt(bounds[0], bounds[1]);
        // fail() throws an AssertionError, which is not a RuntimeException, so it passes the catch
        // below and fails the test.
        fail();
      } catch (RuntimeException e) {
        assertEquals(bounds.length == 1 ? "invalid upper:0" : "invalid lower:" + bounds[0] + " upper:" + bounds[1],
            e.getMessage());
      }
    }
  }
}
