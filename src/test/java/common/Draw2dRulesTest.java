package common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import adapter.AdaGL;

import drawable.ImageSpace;

import engine.CommandRecorder;
import engine.RenderException;
import engine.SpriteImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rules of 2D drawing the script jobs rest on, replayed into the recording GLES20 shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = RecordingGLES20.class)
public class Draw2dRulesTest {
  private AdaGL gl;

  @Before
  public void setUp() {
    RenderFixture.beginFrame();
    gl = RenderFixture.newGl();
    new ImageSpace("shot", 64, 32, 0, 1, 1); // 64x32 RGBA, no depth, size as given
    RecordingGLES20.clear();
  }

  @After
  public void tearDown() {
    RenderFixture.endFrame();
  }

  /** An offscreen target drawn as an image: whole, or a clip of it, upside down as GL stores it. */
  @Test
  public void clipPicksItsTexelsAndAnEmptyClipDrawsTheWhole() {
    CommandRecorder.drawImage("shot", 0, 0, 0, 8, 4, 16, 16);
    CommandRecorder.drawImage("shot", 0, 0, 0, 8, 4, 0, 0);
    CommandRecorder.currentPass.render(gl, CommandRecorder.currentBatch);

    assertEquals(2, RecordingGLES20.draws.size());
    // x, y, u, v per corner: the 16x16 clip at 8,4 spans u 8/64..24/64 and, counted from the
    // bottom, v 12/32..28/32
    assertArrayEquals(new float[] {0, 0, 0.125F, 0.875F, 0, -16, 0.125F, 0.375F, 16, -16, 0.375F, 0.375F,
        16, 0, 0.375F, 0.875F}, RecordingGLES20.draws.get(0).vertices, 1e-6F);
    assertArrayEquals(new float[] {0, 0, 0, 1, 0, -32, 0, 0, 64, -32, 1, 0, 64, 0, 1, 1},
        RecordingGLES20.draws.get(1).vertices, 1e-6F);
  }

  /** A script's flush queues what it drew as a frame; its reset then records a new one after it. */
  @Test
  public void flushThenResetMakesTwoFramesInOrder() {
    // every batch but the current one free, wherever the frames before left them
    CommandRecorder.returnPendingBatch();
    while (CommandRecorder.readyBatches.size() > 0)
      CommandRecorder.batchPool.append(CommandRecorder.readyBatches.removeFirst());
    RenderPool first = CommandRecorder.currentBatch;
    CommandRecorder.drawRect(0, 0, 10, 10, true);
    CommandRecorder.flushBatch();
    CommandRecorder.resetState();
    CommandRecorder.beginScreenPass(0, 0);
    CommandRecorder.drawRect(0, 0, 20, 20, true);
    CommandRecorder.drawRect(0, 0, 30, 30, true);
    RenderPool second = CommandRecorder.currentBatch;
    CommandRecorder.flushBatch();
    try {
      assertEquals(2, CommandRecorder.readyBatches.size());
      assertEquals(first, CommandRecorder.readyBatches.get(0));
      assertEquals(second, CommandRecorder.readyBatches.get(1));
      assertEquals(1, first.passes[1].children.size());
      assertEquals(2, second.passes[1].children.size());
    } finally {
      CommandRecorder.readyBatches.removeLast();
      CommandRecorder.readyBatches.removeLast();
      CommandRecorder.batchPool.append(first);
      CommandRecorder.batchPool.append(second);
      CommandRecorder.resetState(); // the fixture's end of frame gives this one back
    }
  }

  @Test(expected = RenderException.class)
  public void frameBeyondTheSheetsFramesIsRejected() {
    SpriteImage sheet = RenderFixture.blank(SpriteImage.class);
    sheet.resourceName = "one.ie";
    sheet.memorySize = 1;
    sheet.memoryBytes = 1;
    sheet.frames = new float[6]; // one frame
    sheet.drawGroup(gl, 1, 0.0F);
  }
}
