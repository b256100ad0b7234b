/*
 * Writes small .ce scenes and sound files into a temporary patch folder and loads them through
 * Composite. The first test checks that collectResources, given one element index, preloads only
 * that element's sounds into MusicPlayer.musicBuffer, and given -1 preloads the sounds of every
 * element. The second checks that a Camera attached to a drawable.Composite takes its fov,
 * position, target and clip planes from the resource's first element, evaluated at the actor's
 * current frame.
 */
package engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import adapter.PatchFiles;
import core.HashMap;
import core.NumObj;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import math.Camera;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompositeTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Builds a minimal sound file: two ints, the second giving the length of the three bytes that
   * follow.
   */
  static byte[] sound() throws IOException {
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(file);
    out.writeInt(22050);
    out.writeInt(3);
    out.write(new byte[] {0, 0, 0x11});
    return file.toByteArray();
  }

  @Test
  public void collectingEveryElementPreloadsTheSoundsOfEachElement() throws IOException {
    CeFile ce = new CeFile();
    CeFile.Element root = ce.element();
    root.lodIndices = new short[] {0, 6}; // (frame, sound id) pairs
    // a key of type 0 at frame 0 drawing element 1
    root.segmentKeys = new float[][] {{0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 0, 0, 0, 1, 0, -1, -1, 0}};
    ce.element().lodIndices = new short[] {0, 7};
    PatchFiles.put(tmp.getRoot(), "scene.ce", ce.bytes());
    PatchFiles.put(tmp.getRoot(), "0006.we", sound());
    PatchFiles.put(tmp.getRoot(), "0007.we", sound());
    // The buffer is set up before loading, so the lookups below see only what these loads add.
    MusicPlayer.initBuffer();

    // Index 1 selects the second element, whose only sound id is 7, so id 6 from element 0 must
    // stay out.
    Composite.load("scene.ce").collectResources(new HashMap(), 1, null);
    assertNull(MusicPlayer.musicBuffer.get(new NumObj(6)));
    assertNotNull(MusicPlayer.musicBuffer.get(new NumObj(7)));
    // -1 means every element; it used to read the sounds of elements[-1]
    Composite.load("scene.ce").collectResources(new HashMap(), -1, null);
    assertNotNull(MusicPlayer.musicBuffer.get(new NumObj(6)));
  }

  @Test
  public void aCameraFollowsTheTrackOfTheCompositeActorsResource() throws IOException {
    // A 33-float key in which every slot left unset is zero, so those bases and velocities add
    // nothing to the result.
    float[] key = new float[33];
    key[1] = 2; // fov velocity per frame
    key[3] = 40; // fov base
    key[7] = 0; // rotationIdx offset (cursor flag below is negative: no spline)
    key[8] = -1;
    key[9] = 1;
    key[10] = 2;
    key[11] = 3; // position base
    key[12] = 10; // x velocity per frame
    key[23] = -5; // target z
    CeFile ce = new CeFile();
    CeFile.Element cam = ce.element();
    cam.translations = key;
    cam.rotationIdx = new short[] {0, 0};
    // Near and far come from the rotations array, at the spot that rotationIdx points to.
    cam.rotations = new float[] {50, 5000}; // near, far
    cam.loopLength = 5;
    PatchFiles.put(tmp.getRoot(), "cam.ce", ce.bytes());

    drawable.Composite actor = new drawable.Composite("cam.ce", 0, false);
    actor.name = "onCamera"; // the script handler, not the resource
    actor.currentFrame = 150; // frame 1.5
    Camera camera = new Camera().attachTo(actor, false);

    assertEquals(16f, camera.position.x, 1e-4f); // 1 + 10 * 1.5
    assertEquals(2f, camera.position.y, 0f);
    assertEquals(-5f, camera.target.z, 0f);
    assertEquals(43f, camera.fov, 1e-4f); // 40 + 2 * 1.5
    assertEquals(50f, camera.near, 0f);
    assertEquals(5000f, camera.far, 0f);
  }
}
