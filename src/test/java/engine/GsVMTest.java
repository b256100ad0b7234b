/*
 * Runs assembled scripts on a GsVM. start writes a listing as a script file, wraps it in a
 * ScriptCommands page and creates the VM for that page. The tests cover a loop that sums through a
 * script call and then pauses on the one-frame wait until pauseCount is lowered, and invoking a
 * function from Java. They also check that repeated failed invokes leave later calls working and
 * that a non-boolean jump condition raises an EngineException.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import adapter.PatchFiles;
import common.PageStack;
import common.ScriptCommands;
import common.ScriptObj;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GsVMTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /** The built-in that waits one frame. */
  static final String WAIT = ScriptAssembler.nameWithHash(1252859529, 0);

  static GsVM start(TemporaryFolder tmp, String name, String listing) throws Exception {
    PatchFiles.put(tmp.getRoot(), name, ScriptAssembler.assemble(listing));
    ScriptCommands page = new ScriptCommands(null, new PageStack(null, false, false));
    page.vm = GsVM.createVm(page, 16, 32, 256, name, true);
    return page.vm;
  }

  @Test
  public void runsAScriptThatCallsLoopsAndWaitsAFrame() throws Exception {
    GsVM vm = start(tmp, "vm_main.cs", String.join("\n",
        "function Main_0",
        "  str \"Total\"", "  int 1", "  int 0", "  put global",      // Total = 0
        "  int 1", "  store 0",                                      // i = 1
        "loop:",
        "  load 0", "  int 5", "  le", "  jumpf done",               // while (i <= 5)
        "  str \"Total\"", "  int 1",                                //   Total = Add_2(Total, i)
        "  str \"Total\"", "  int 1", "  get global",
        "  load 0", "  int 1", "  call Add_2",
        "  put global",
        "  int 1", "  int 11", "  oplocal 0",                        //   i += 1
        "  jump loop",
        "done:",
        "  str \"Phase\"", "  int 1", "  str \"waiting\"", "  put global",
        "  int 0", "  call " + WAIT, "  pop",
        "  str \"Phase\"", "  int 1", "  str \"resumed\"", "  put global",
        "  null", "  ret",
        "function Add_2",
        "  set 1", "  set 0", "  load 0", "  load 1", "  add", "  ret"));

    // execute returns false while the script waits, but by then the loop has run: 1+2+3+4+5 = 15.
    assertFalse(vm.execute());
    assertEquals(15, GsVM.getGlobal("Total").getNum());
    assertEquals("waiting", GsVM.getGlobal("Phase").getStr());
    assertEquals(1, vm.pauseCount);

    vm.pauseCount--; // the next frame, as PageStack.updateAll does
    // With the count lowered, execute resumes after the wait, runs to the ret and returns true.
    assertTrue(vm.execute());
    assertEquals("resumed", GsVM.getGlobal("Phase").getStr());

    // Mixed int and float arguments: 3 + 0.5 gives 3.5, which is read back with getDec.
    ScriptObj sum = vm.invoke("Add_2", new ScriptObj[] {new ScriptObj(3), new ScriptObj(0.5f)});
    assertEquals(3.5f, sum.getDec(), 0f);
  }

  @Test
  public void failedInvokesLeaveTheCallDepthAsItWas() throws Exception {
    GsVM vm = start(tmp, "vm_invoke.cs", String.join("\n",
        "function Main_0", "  null", "  ret",
        "function Add_2",
        "  set 1", "  set 0", "  load 0", "  load 1", "  add", "  ret"));
    // Six failed invokes in a row; if each left a call frame behind, the later Add_2 call would
    // not start from the depth it expects.
    for (int i = 0; i < 6; i++) {
      try {
        vm.invoke("Missing_0", new ScriptObj[0]);
        fail();
      } catch (EngineException expected) {
      }
    }
    ScriptObj sum = vm.invoke("Add_2", new ScriptObj[] {new ScriptObj(2), new ScriptObj(3)});
    assertEquals(5, sum.getNum());
  }

  @Test
  public void nonBooleanConditionFails() throws Exception {
    GsVM vm = start(tmp, "vm_bad.cs", String.join("\n",
        "function Main_0", "  int 3", "  jumpf end", "end:", "  null", "  ret"));
    // int 3 is a number, not a bool, so jumpf must refuse it with exactly this message.
    try {
      vm.execute();
      fail();
    } catch (EngineException e) {
      assertEquals("Condition not boolean", e.getMessage());
    }
  }
}
