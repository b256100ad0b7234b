/*
 * Checks CommandRecorder's static clip and stencil state inside one frame, which RenderFixture
 * opens before each test and closes after it. Nested clip rectangles are intersected with their
 * parent. Each pushed clip adds a stencil level that the matching close removes, even over more
 * rounds than there are clip levels. Sibling stencil levels recorded at the same depth get
 * different reference values and increasing sort keys.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import common.DrawItem;
import common.RenderFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The recorder's clip and stencil stacks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandRecorderTest {
  @Before
  public void setUp() {
    RenderFixture.beginFrame();
  }

  @After
  public void tearDown() {
    RenderFixture.endFrame();
  }

  /**
   * Returns the index-th child recorded in the current pass, cast to DrawItem, so the caller must
   * know that child is a draw item.
   */
  private static DrawItem recorded(int index) {
    return (DrawItem) CommandRecorder.currentPass.children.get(index);
  }

  @Test
  public void nestedClipIsCutToItsParent() {
    CommandRecorder.pushClipRect(0, 0, 100, 100);
    CommandRecorder.pushClipRect(-50, -20, 100, 60);
    float[] inner = new float[4];
    // Reads the four floats at offset 8. The pushed rect spans x -50..50 and y -20..40, and
    // cutting it to 0..100 leaves 0..50 and 0..40, so corners or origin plus size both give
    // 0,0,50,40 here.
    System.arraycopy(CommandRecorder.clipRects, 8, inner, 0, 4);
    assertArrayEquals(new float[] {0, 0, 50, 40}, inner, 0.0F);
  }

  @Test
  public void clipPushAndCloseNest() {
    // more rounds than clipRects has levels: each close must unwind both stacks
    for (int i = 0; i < 5; i++) {
      CommandRecorder.pushClipRect(0, 0, 100, 100);
      CommandRecorder.pushClipRect(10, 10, 20, 20);
      assertEquals(2, CommandRecorder.stencilDepth);
      CommandRecorder.popClip();
      CommandRecorder.popClip();
    }
    assertEquals(0, CommandRecorder.clipCount);
    assertEquals(0, CommandRecorder.stencilDepth);
    // With one item per push and one per close, index 3 is the outer close of the first round.
    DrawItem close = recorded(3);
    assertEquals(51, close.type);
    assertTrue(close.width < 0 && close.height < 0);
    // the opening of a level: GL_ALWAYS writes the level's reference under its mask
    DrawItem open = recorded(0);
    assertArrayEquals(new int[] {519, 8, 0, 248}, new int[] {open.intArg0, open.intArg1, open.intArg2, open.intArg3});
  }

  @Test
  public void siblingStencilLevelsGetTheirOwnReferenceAndSortKey() {
    // Each sibling level records a push, a reference, a draw and a pop, so items 1 and 5 are the
    // two references and items 2 and 6 the two rects.
    CommandRecorder.pushStencilLevel();
    CommandRecorder.applyStencilRef();
    CommandRecorder.drawRect(0, 0, 10, 10, true);
    CommandRecorder.popStencilLevel();
    CommandRecorder.pushStencilLevel();
    CommandRecorder.applyStencilRef();
    CommandRecorder.drawRect(0, 0, 10, 10, true);
    CommandRecorder.popStencilLevel();
    assertEquals(0, CommandRecorder.stencilDepth);
    DrawItem firstRef = recorded(1);
    DrawItem secondRef = recorded(5);
    assertEquals(53, firstRef.type);
    assertNotEquals(firstRef.intArg0, secondRef.intArg0);
    // The second level's draw must sort after the first's, so the two levels never share a key.
    assertTrue(recorded(2).contextKey < recorded(6).contextKey);
  }
}
