/*
 * Replays what CommandRecorder records into the current screen pass through RenderNode.render
 * against an AdaGL whose GLES20 calls are captured by RecordingGLES20, then checks the captured
 * draws, stencil functions and matrices. Each test starts from a fresh RenderFixture frame, a new
 * GL adapter and shader, and an empty capture log, so indices into draws and stencilFuncs count
 * only that test's calls. tearDown recycles the batch and puts GsManager.quality back, since one
 * test raises it.
 */
package common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import adapter.AdaGL;
import adapter.AdaTTF;

import core.NumVector;
import core.ObjVector;

import drawable.ImageSpace;
import drawable.TextArea;

import engine.CommandRecorder;
import engine.GsManager;
import engine.ScriptVars;
import engine.ShaderManager;
import engine.TextRenderer;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Commands recorded by CommandRecorder, replayed by RenderNode into AdaGL. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = RecordingGLES20.class)
public class RenderNodeReplayTest {
  private AdaGL gl;
  private RenderNode pass;

  @Before
  public void setUp() {
    RenderFixture.beginFrame();
    gl = RenderFixture.newGl();
    pass = CommandRecorder.currentPass;
    // Cleared after set-up, so calls made while building the frame and adapter never show up in
    // the captured lists.
    RecordingGLES20.clear();
  }

  @After
  public void tearDown() {
    RenderFixture.endFrame();
    // The blit test sets quality to 1; resetting it keeps that from reaching the next test.
    GsManager.quality = -1;
  }

  @Test
  public void rectReachesGlAsItsOutline() {
    CommandRecorder.drawRect(10, 20, 30, 40, false);
    pass.render(gl, CommandRecorder.currentBatch);
    RecordingGLES20.Draw draw = RecordingGLES20.draws.get(0);
    assertEquals(2, draw.mode); // GL_LINE_LOOP; a filled rect is a fan
    assertEquals(4, draw.count);
    // For x 10, y 20, w 30, h 40 the outline runs (40,60), (40,20), (10,20), (10,60): the right
    // edge is 10 + 30 and the bottom 20 + 40.
    assertArrayEquals(new float[] {40, 60, 40, 20, 10, 20, 10, 60}, draw.vertices, 0.0F);
  }

  @Test
  public void lineReachesGlAsOneSegment() {
    // The six arguments reach GL as two vertices of three components each, drawn as a single
    // segment.
    CommandRecorder.drawTriangle(1, 2, 3, 4, 5, 6);
    pass.render(gl, CommandRecorder.currentBatch);
    RecordingGLES20.Draw draw = RecordingGLES20.draws.get(0);
    assertEquals(1, draw.mode); // GL_LINES
    assertEquals(2, draw.count);
    assertEquals(3, draw.size);
    assertArrayEquals(new float[] {1, 2, 3, 4, 5, 6}, draw.vertices, 0.0F);
  }

  @Test
  public void nestedClipMaskIsTestedInsideItsParent() {
    CommandRecorder.pushClipRect(0, 0, 100, 100);
    CommandRecorder.pushClipRect(10, 10, 20, 20);
    // Both clip levels emit stencil state while rendering; index 2 is the third stencilFunc call
    // captured.
    pass.render(gl, CommandRecorder.currentBatch);
    // inner mask pass: GL_EQUAL against its reference 10 (counter 1 << 1, plus the parent's 8)
    // under the parent's mask 248, so only the parent's region qualifies
    assertArrayEquals(new int[] {514, 10, 248}, RecordingGLES20.stencilFuncs.get(2));
  }

  @Test
  public void textAreaTextIsScaledToItsSize() {
    TextRenderer.fontSize = 32;
    // blank skips the constructors, so no font or text assets are read; only the fields the replay
    // reads are filled in.
    TextRenderer font = RenderFixture.blank(TextRenderer.class);
    font.ttf = RenderFixture.blank(AdaTTF.class);
    font.ttf.drawDataMap = new HashMap<Object, int[]>();
    font.ttf.drawDataMap.put("Hi", new int[] {1, 1, 12, 4000, 32, 0});
    TextRenderer.fonts[0] = font;
    TextArea area = RenderFixture.blank(TextArea.class);
    area.wrapWidth = 16; // the text size
    area.lineHeight = 20;
    NumVector line = new NumVector();
    line.append(0);
    line.append(0);
    line.append(0);
    line.append(40);
    area.lines = new ObjVector();
    area.lines.append(line);
    area.lineTexts = new ObjVector();
    area.lineTexts.append("Hi");

    // The item comes from the recorder's pool and gets the recorder's state through applyState. It
    // is then appended straight to the pass rather than recorded by a draw call.
    DrawItem item = CommandRecorder.obtainCommand();
    item.type = 31;
    item.source = area;
    item.intArg0 = 0;
    item.intArg1 = 1;
    CommandRecorder.applyState(item);
    pass.children.append(item);
    pass.render(gl, CommandRecorder.currentBatch);

    assertEquals(1, RecordingGLES20.draws.size());
    // With fontSize 32 and a text size of 16, the model-view scale seen when the program is picked
    // is 16 / 32 = 0.5.
    assertEquals(0.5F, ((RenderFixture.TestShader) ShaderManager.currentShader).lastModelViewScale, 1e-6F);
  }

  @Test
  public void drawsAfterABlitToScreenUseThePassProjection() {
    // Quality 1, together with a framebuffer on post2, is the set-up under which the test expects
    // two draws, one of them the filled rect.
    GsManager.quality = 1;
    ScriptVars.screenWidth = 400; // screen size used by the blit
    ScriptVars.screenHeight = 300;
    ImageSpace target = ImageSpace.obtain("post2");
    target.framebuffer = 1;
    CommandRecorder.addTargetCommand("post2");
    CommandRecorder.drawRect(0, 0, 10, 10, true);
    pass.render(gl, CommandRecorder.currentBatch);
    assertEquals(2, RecordingGLES20.draws.size());
    // After the blit back to the screen, the adapter's projection must again be the pass's own, or
    // the rect would be placed in blit coordinates.
    assertEquals(pass.projectionMatrix.m00, gl.getProjectionMatrix().m00, 0.0F);
  }
}
