/*
 * Checks rules of the 3D render path on layer pass 0 of the current batch, which setUp views
 * through a camera and makes the current pass. The frustum tests show that a sphere or box is
 * culled only when it lies wholly outside one plane. The sort tests show that screen-pass draws
 * order by sub-pass and that blended layer draws come farthest first. The rest cover dropping
 * unflushed blob-shadow points when a batch comes round again, registering more than 64 pickable
 * shapes in one frame, and a viewport keeping its camera's roll.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import common.DrawItem;
import common.RenderFixture;
import common.RenderNode;
import core.Vector3;
import math.Camera;
import math.ShapePicker;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Frustum culling, the order passes sort their draws in, and per-frame pass state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Render3DRulesTest {
  RenderNode layer;

  /** Layer pass 0 seen by a 40-degree camera at (0,0,100) looking at the origin, 800x600. */
  @Before
  public void setUp() {
    RenderFixture.beginFrame();
    Camera camera = new Camera();
    camera.fov = 40;
    camera.near = 1;
    camera.far = 1000;
    camera.position.set(0, 0, 100);
    layer = CommandRecorder.currentBatch.getPass(0, 0);
    layer.setViewport(camera);
    CommandRecorder.currentPass = layer;
  }

  @After
  public void tearDown() {
    RenderFixture.endFrame();
  }

  @Test
  public void theFrustumCullsWhatLiesWhollyOutsideOnePlane() {
    assertTrue(CommandRecorder.isSphereVisible(new Vector3(0, 0, 0), 1));
    assertFalse(CommandRecorder.isSphereVisible(new Vector3(0, 0, 150), 10)); // behind the eye
    assertFalse(CommandRecorder.isSphereVisible(new Vector3(0, 0, -1000), 10)); // past the far plane
    // at distance 100 the view reaches 36.4 up and 48.5 to the side
    assertFalse(CommandRecorder.isSphereVisible(new Vector3(60, 0, 0), 5));
    assertTrue(CommandRecorder.isSphereVisible(new Vector3(60, 0, 0), 15));
    // Reading the second vector as half-sizes, this box reaches down only to 40, above the 36.4
    // edge, so it is culled. With a half-height of 10 it reaches 35 and is kept.
    assertFalse(CommandRecorder.isBoxVisible(new Vector3(0, 45, 0), new Vector3(1, 5, 1)));
    assertTrue(CommandRecorder.isBoxVisible(new Vector3(0, 45, 0), new Vector3(1, 10, 1)));
  }

  /**
   * Records a 10x10 rect at x and returns it as the pass's last child, so its x identifies it
   * after sorting.
   */
  private DrawItem rect(float x) {
    CommandRecorder.drawRect(x, 0, 10, 10, true);
    return (DrawItem) CommandRecorder.currentPass.children.getLast();
  }

  @Test
  public void screenPassDrawsSortByTheirSubPassNotByWhenTheyWereRecorded() {
    // Sub-pass 2 is recorded first and sub-pass 1 second, yet the rect at x 2 must sort first.
    CommandRecorder.beginScreenPass(0, 2);
    rect(1);
    CommandRecorder.beginScreenPass(0, 1);
    rect(2);
    RenderNode screen = CommandRecorder.currentPass;
    screen.sortChildren();
    assertEquals(2f, ((DrawItem) screen.children.get(0)).x, 0f);
  }

  @Test
  public void blendedDrawsInALayerPassSortFarthestFirst() {
    CommandRecorder.pushMatrix();
    CommandRecorder.translateTransform(0, 0, 50);
    rect(1); // 50 from the eye
    CommandRecorder.popMatrix();
    // This comes after popMatrix, so the translate starts from the restored matrix: z -200, which
    // is 300 from the eye at z 100.
    CommandRecorder.translateTransform(0, 0, -200);
    rect(2); // 300 from the eye
    layer.sortChildren();
    assertEquals(2f, ((DrawItem) layer.children.get(0)).x, 0f);
  }

  @Test
  public void blobShadowPointsOfAPassThatDrewNothingAreDroppedWithTheFrame() {
    layer.bufferPool.count = 8; // two points, never flushed: the pass has no draws
    common.RenderPool batch = CommandRecorder.currentBatch;
    // Allows one more turn than the pool holds, so a batch that never comes back fails the assert
    // instead of looping forever.
    int turns = CommandRecorder.batchPool.size() + 1;
    do {
      CommandRecorder.recycleBatch(); // frames take the batches in turn until this one comes back
      CommandRecorder.resetState();
    } while (CommandRecorder.currentBatch != batch && --turns > 0);
    assertTrue(CommandRecorder.currentBatch == batch);
    assertEquals(0, layer.bufferPool.count);
  }

  @Test
  public void moreThanSixtyFourPickableShapesFitInOneFrame() {
    ShapePicker box = new ShapePicker(0, 0, 0, 0, 1, 1, 1);
    // Makes 65 registrations, one more than 64, each after setting the active shape and owner.
    for (int i = 0; i < 65; i++) {
      ShapePicker.activeShape = box;
      ShapePicker.activeOwner = this;
      ShapePicker.register(this);
    }
    assertEquals(65, ShapePicker.hitCount);
    ShapePicker.clearEntries();
    assertEquals(0, ShapePicker.hitCount);
    // Clearing must also let go of the shape held by the 65th pool entry, at index 64.
    assertNull(ShapePicker.entryPool[64].shape);
  }

  @Test
  public void aPassViewportKeepsTheRollOfItsCamera() {
    Camera camera = new Camera();
    camera.position.set(0, 0, 100);
    camera.setRoll(30);
    layer.setViewport(camera);
    assertEquals(30f, layer.viewport.roll, 0f);
  }
}
