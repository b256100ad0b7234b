/*
 * Draws frames of a blank SpriteImage set up as a two-frame sheet whose texture and vertex buffer
 * ids are already set. The GL calls it makes are captured by the RecordingGLES20 shadow. A frame
 * draws four vertices as a fan starting at four times its index, and a frame index past the sheet
 * throws RenderException. The quad program is still chosen when pooled render states carry a
 * leftover texture value.
 */
package engine;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import adapter.AdaGL;

import common.RecordingGLES20;
import common.RenderFixture;
import common.RenderState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Drawing a frame of a sprite sheet (two frames, texture and vertex buffer loaded). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = RecordingGLES20.class)
public class SpriteImageTest {
  private AdaGL gl;
  private SpriteImage sprite;

  @Before
  public void setUp() {
    RenderFixture.beginFrame();
    gl = RenderFixture.newGl();
    ShaderManager.currentState = CommandRecorder.currentPass;
    sprite = RenderFixture.blank(SpriteImage.class);
    sprite.resourceName = "two.ie";
    sprite.vertices = new float[12];
    sprite.memorySize = 1;
    sprite.memoryBytes = 1;
    sprite.textureId = 1;
    sprite.vertexBufferId = 1;
    // Forgets the calls made during setup, so draws.get(0) is the sprite's own draw.
    RecordingGLES20.clear();
  }

  @After
  public void tearDown() {
    RenderFixture.endFrame();
  }

  @Test
  public void frameDrawsItsFourFanVertices() {
    sprite.draw(gl, 1, 0.0F);
    RecordingGLES20.Draw draw = RecordingGLES20.draws.get(0);
    // Mode 6 is GL_TRIANGLE_FAN. A first vertex of 4 with a count of 4 puts frame 1 right after
    // frame 0's four vertices.
    assertEquals(6, draw.mode);
    assertEquals(4, draw.first);
    assertEquals(4, draw.count);
  }

  @Test(expected = RenderException.class)
  public void frameBeyondTheSheetIsRejected() {
    // A two-frame sheet has indices 0 and 1, so 2 is out of range.
    sprite.draw(gl, 2, 0.0F);
  }

  @Test
  public void quadIgnoresABoneBufferLeftInThePooledState() {
    RenderFixture.programs("quadrangle", 0x80, 0, 5, 0x80, 6);
    for (RenderState state : RenderState.pool)
      state.texture = 1; // a mesh with bones drew with this state before
    sprite.draw(gl, 0, 0.0F);
    // Program 5 is one of the ids passed to programs above for the quadrangle.
    assertEquals(5, gl.getProgram());
  }
}
