package math;

import static org.junit.Assert.assertEquals;

import adapter.PatchFiles;
import core.Vector3;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TerrainTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  Terrain terrain;

  /**
   * One triangle (0,0,0) (100,0,0) (0,0,100) on the ground plane; one octree leaf and one
   * quadtree leaf listing it; one 64-unit height block whose samples are row*10 + column.
   */
  @Before
  public void loadOneTriangleTerrain() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(6);
    out.writeShort(1);
    float[][] corners = {{0, 0, 0}, {100, 0, 0}, {0, 0, 100}};
    for (float[] c : corners) {
      for (float f : c) out.writeFloat(f);
      out.writeFloat(1f); // edge cost
      out.writeShort(-1); // no neighbour
      out.writeByte(-1);
    }
    for (float f : new float[] {33, 0, 33}) out.writeFloat(f);
    short[][] lists = {
      {-1}, // nodeFlags: the root is a leaf at leafLists[0]
      {1, 0}, // leafLists: count 1, triangle 0
      {-1, -1, -1, -1}, // childIndices: every quadrant is the leaf at triangleLists[0]
      {1, 0}, // triangleLists
    };
    for (short[] list : lists) {
      out.writeShort(list.length);
      for (short s : list) out.writeShort(s);
    }
    for (float f : new float[] {0, -10, 0, 100, 10, 100}) out.writeFloat(f);
    out.writeInt(64);
    for (int i = 0; i < 64; i++) out.writeShort((i / 8) * 10 + i % 8);
    out.writeInt(1);
    out.writeShort(0);
    for (int s : new int[] {1, 1, 0, 0}) out.writeShort(s);
    PatchFiles.put(tmp.getRoot(), "field.ee", bytes.toByteArray());
    // the terrain file is the key with its last three characters replaced by ".ee"
    terrain = new Terrain("field.xx");
  }

  @Test
  public void findsTheTriangleUnderAPointAndTheGroundHeight() {
    assertEquals(0, terrain.triangleAt(10, 10));
    assertEquals(-1, terrain.triangleAt(90, 90));
    // x 20 -> column 2, z 30 -> row 3
    assertEquals(32f, terrain.heightAt(20, 30), 0f);
    assertEquals(0f, terrain.heightAt(70, 10), 0f); // outside the block grid
  }

  @Test
  public void aRayDownOntoTheGroundHitsTheTriangleWhereItCrosses() {
    Ray ray = new Ray();
    ray.origin.set(20, 50, 30);
    ray.direction.set(0, -1, 0);
    Vector3 hit = new Vector3();
    assertEquals(0, terrain.raycast(ray, hit));
    assertEquals(20f, hit.x, 1e-3f);
    assertEquals(0f, hit.y, 1e-3f);
    assertEquals(30f, hit.z, 1e-3f);
  }
}
