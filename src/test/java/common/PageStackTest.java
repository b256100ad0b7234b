/*
 * Boots the engine over a temporary folder, assembles four one-function page scripts into its
 * patch folder and drives PageStack through them. Each page appends its letter to the global Log
 * when it starts and then waits in a loop, so Log shows which pages started and in what order. act
 * calls a stack function from the top page's VM and then runs PageStack.updateAll, so each page
 * change has taken effect before the next assertion.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import adapter.PatchFiles;
import engine.EngineBoot;
import engine.GsManager;
import engine.GsVM;
import engine.ScriptAssembler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PageStackTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Script-callable names from ScriptAssembler.nameWithHash; the second argument is 1 for PUSH and
   * REPLACE, which take a script name, and 0 for POP, which act calls with no arguments.
   */
  static final String WAIT = ScriptAssembler.nameWithHash(1252859529, 0);
  static final String PUSH = ScriptAssembler.nameWithHash(849995957, 1);
  static final String REPLACE = ScriptAssembler.nameWithHash(-693133939, 1);
  static final String POP = ScriptAssembler.nameWithHash(553317626, 0);

  /** A page that adds its letter to the global Log when it starts, then waits for good. */
  void page(String letter) throws Exception {
    // The two leading str and int pairs are operands for get global and put global; the loop
    // calling WAIT keeps the page alive until it is popped or replaced.
    PatchFiles.put(tmp.getRoot(), "ps_" + letter + ".cs", ScriptAssembler.assemble(String.join("\n",
        "function Main_0",
        "  str \"Log\"", "  int 1", "  str \"Log\"", "  int 1", "  get global",
        "  str \"" + letter + "\"", "  add", "  put global",
        "loop:", "  int 0", "  call " + WAIT, "  pop", "  jump loop")));
  }

  static ScriptCommands top(PageStack stack) {
    // The last element of pages is the top page, the one that runs.
    return (ScriptCommands) stack.pages.getLast();
  }

  static void act(PageStack stack, String action, String... args) {
    ScriptObj[] params = new ScriptObj[args.length];
    for (int i = 0; i < args.length; i++) params[i] = new ScriptObj(args[i]);
    ScriptCommands page = top(stack);
    // Passing the page's own VM makes the call as if the script itself had made it.
    page.invokeFunction2(page.vm, action, params);
    PageStack.updateAll();
  }

  @Test
  public void pagesArePushedReplacedAndPopped() throws Exception {
    GsManager manager = EngineBoot.boot(tmp.getRoot());
    for (String letter : new String[] {"a", "b", "c", "d"}) page(letter);
    // stacks and the Log global are static, so both are cleared before the first page opens.
    PageStack.stacks.clear();
    GsVM.setGlobal("Log", new ScriptObj(""));

    PageStack.open(manager, "ps_a.cs", false, false);
    PageStack lower = (PageStack) PageStack.stacks.get(0);
    // open does not start the page by itself; this update runs it, appending a.
    PageStack.updateAll();
    ScriptCommands first = top(lower);

    act(lower, PUSH, "ps_b.cs");
    assertEquals(2, lower.pages.size());
    // Pushing suspends the page below instead of closing it.
    assertTrue(first.vm.suspended);

    act(lower, REPLACE, "ps_c.cs");
    assertEquals(2, lower.pages.size());
    // Replace swaps the top page b for c, so the size stays at two.
    assertEquals("ps_c.cs", top(lower).vm.scriptName);

    act(lower, POP);
    assertSame(first, top(lower));
    assertFalse(first.vm.suspended);
    // Popping c resumes a rather than starting it again, so Log holds one a.
    assertEquals("abc", GsVM.getGlobal("Log").getStr());

    // The lower stack closes its last page while another stack sits above it: the stack is
    // dropped and the one above still runs in the same pass.
    PageStack.open(manager, "ps_d.cs", false, false);
    PageStack upper = (PageStack) PageStack.stacks.get(1);
    act(lower, POP);
    assertEquals(1, PageStack.stacks.size());
    assertSame(upper, PageStack.stacks.get(0));
    assertEquals("abcd", GsVM.getGlobal("Log").getStr());
  }
}
