/*
 * Calls ScriptCommands built-ins by hashed name through invokeFunction2 and checks their effect on
 * CommandRecorder: clip depth, the current render pass with the VM's priority, and the cap on
 * blob-shadow points per pass. Each test begins its own frame with RenderFixture.beginFrame, and
 * tearDown recycles the batch.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import engine.CommandRecorder;
import engine.GsVM;
import engine.ScriptAssembler;
import math.Terrain;
import org.junit.After;
import org.junit.Test;

public class ScriptCommandsTest {
  /**
   * Each name pairs a hash with a count, and that count matches the number of arguments each call
   * below passes: 4 for CLIP, 1 for SCREEN_PASS and RESTORE_PASS, 0 for the rest.
   */
  static final String CLIP = ScriptAssembler.nameWithHash(123695623, 4);
  static final String CLOSE_CLIP = ScriptAssembler.nameWithHash(123695619, 0);
  static final String PASS_ID = ScriptAssembler.nameWithHash(1017640786, 0);
  static final String SCREEN_PASS = ScriptAssembler.nameWithHash(-1927375779, 1);
  static final String RESTORE_PASS = ScriptAssembler.nameWithHash(1928393311, 1);

  @After
  public void tearDown() {
    RenderFixture.endFrame();
  }

  @Test
  public void clipBuiltInsOpenAndCloseTheClip() {
    RenderFixture.beginFrame();
    ScriptCommands page = new ScriptCommands(null, null);
    ScriptObj[] rect = {new ScriptObj(0f), new ScriptObj(0f), new ScriptObj(100f), new ScriptObj(50f)};
    // Every close must release every level the open took. Leftover levels would run out before the
    // fifth round.
    for (int i = 0; i < 5; i++) { // more rounds than the recorder has clip levels
      page.invokeFunction2(null, CLIP, rect);
      assertEquals(4, CommandRecorder.clipCount);
      page.invokeFunction2(null, CLOSE_CLIP, new ScriptObj[0]);
      assertEquals(0, CommandRecorder.clipCount);
    }
  }

  @Test
  public void screenPassBuiltInTakesTheOddSlotAndAPassIdBringsThePassBack() {
    RenderFixture.beginFrame();
    ScriptCommands page = new ScriptCommands(null, null);
    GsVM vm = new GsVM(page, 16, 32, 64);
    RenderNode start = CommandRecorder.currentPass;
    // The id is taken before switching passes, so RESTORE_PASS can later bring back the starting
    // pass.
    ScriptObj id = new ScriptObj(page.invokeFunction2(vm, PASS_ID, new ScriptObj[0]));

    page.invokeFunction2(vm, SCREEN_PASS, new ScriptObj[] {new ScriptObj(1)});
    assertSame(CommandRecorder.currentBatch.passes[3], CommandRecorder.currentPass);
    assertEquals(300, vm.priority);

    page.invokeFunction2(vm, RESTORE_PASS, new ScriptObj[] {id});
    assertSame(start, CommandRecorder.currentPass);
  }

  @Test
  public void blobShadowPointsPastTheSixtyFourthOfAPassAreDropped() {
    RenderFixture.beginFrame();
    ScriptCommands page = new ScriptCommands(null, null);
    // Registered in Terrain.memoryBuffer under the same key as page.currentKey, so emitPoints
    // finds it. The finally block removes it so no other test sees it.
    Terrain flat = RenderFixture.blank(Terrain.class); // no height blocks: the ground is 0 everywhere
    flat.sourcePath = "flat.xx";
    flat.quadTree = RenderFixture.blank(Terrain.QuadTree.class);
    Terrain.memoryBuffer.put(flat);
    page.currentKey = "flat.xx";
    try {
      for (int i = 0; i < 65; i++) page.emitPoints(10); // radius 20 at the origin
      // 65 calls leave 256 entries: each of the first 64 adds 4, and 64 × 4 = 256, so the 65th
      // adds none.
      assertEquals(256, CommandRecorder.currentPass.bufferPool.count);
    } finally {
      Terrain.memoryBuffer.del("flat.xx");
    }
  }
}
