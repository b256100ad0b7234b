package common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import adapter.PatchFiles;
import core.Vector2;
import core.Vector3;
import java.io.IOException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bone sampling of a skeleton and the per-frame cache of its bone matrices. */
@RunWith(RobolectricTestRunner.class)
public class SkeletonTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  Skeleton skeleton;

  /** A root moving from x 0 to 10 over 20 hundredths; a child 5 above it with one key at x 2. */
  @Before
  public void load() throws IOException {
    PatchFiles.put(tmp.getRoot(), "arm.ke", new KeFile().bone(-1, 0, 0, 0, 0, 0, 0, 0, 20, 10, 0, 0)
        .bone(0, 0, 5, 0, 0, 2, 0, 0).module(0, 4, true).module(0, 2, false).bytes(1));
    skeleton = new Skeleton("arm.ke");
  }

  private Vector3 sample(int bone, float time) {
    for (Skeleton.Bone b : skeleton.bones) b.computeMatrix(time);
    Vector3 at = new Vector3();
    skeleton.bones[bone].worldMatrix.getTranslation(at);
    return at;
  }

  @Test
  public void bonesInterpolateBetweenKeysAndHoldTheLastOne() {
    assertEquals(5f, sample(0, 10).x, 1e-4f);
    // after the last key the pose stays there (it used to run on to x 20, and a bone with a single
    // key read before its key table)
    assertEquals(10f, sample(0, 40).x, 1e-4f);
    Vector3 child = sample(1, 40);
    assertEquals(12f, child.x, 1e-4f);
    assertEquals(5f, child.y, 1e-4f);
  }

  @Test
  public void loopingModulesWrapTheirFrames() {
    Vector2 frame = new Vector2();
    skeleton.getFrame(0, 550, frame); // frame 5.5 of a 4-frame loop
    assertEquals(1.5f, frame.x, 1e-4f);
    assertEquals(1f, frame.y, 0f);
  }

  @Test
  public void theMatrixCacheKeepsOneRowPerModuleFrame() {
    Skeleton.init();
    Skeleton.buffer.put(skeleton);
    MatrixCache.init();
    MatrixCache entry = new MatrixCache("arm.ke", 1);
    assertEquals(3, entry.matrices.length); // frames 0 to 2 of module 1
    assertEquals(3 * 2 * 48 + 3 * 8, entry.getMemory());
    MatrixCache.cache.put(entry);
    float[] out = new float[24];
    assertFalse(MatrixCache.fetch("arm.ke", 1, 2, out));
    float[] row = new float[24];
    row[3] = 7;
    entry.matrices[2] = row;
    assertTrue(MatrixCache.fetch("arm.ke", 1, 2, out));
    assertArrayEquals(row, out, 0f);
    assertFalse(MatrixCache.fetch("arm.ke", 0, 2, out)); // another module has its own entry
  }
}
