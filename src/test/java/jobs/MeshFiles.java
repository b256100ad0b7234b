package jobs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Test helper: a one-triangle skinned mesh (.ee) and a module (.me) dressing it with a skeleton. */
final class MeshFiles {
  private MeshFiles() {}

  /**
   * Corners (0,0,0) (10,0,0) (0,10,0), each bound wholly to bone 0, one group of material 0; with
   * an outline table of (key, material) pairs when they are given.
   */
  static byte[] triangle(int... outline) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(1);
    for (float f : new float[] {3, 3, 0, 10}) out.writeFloat(f); // centre, radius
    out.writeInt(1);
    for (int i : new int[] {0, 0, 1, -1}) out.writeInt(i); // material, first triangle, triangles, no bounds
    out.writeShort(0);
    out.writeInt(outline.length > 0 ? 16777216 : 0); // no bounds table; bit 24: an outline table follows
    if (outline.length > 0) out.writeInt(outline.length);
    for (int s : outline) out.writeShort(s);
    // counts: positions, coordinates, coordinate sets, normals, tangents, colours, bone data, triangles
    for (int i : new int[] {3, 3, 1, 3, 3, 3, 3, 1}) out.writeInt(i);
    for (int i = 0; i < 3; i++) {
      out.writeFloat(0); // offset
      out.writeFloat(1); // step
    }
    for (int s : new int[] {0, 0, 0, 10, 0, 0, 0, 10, 0}) out.writeShort(s);
    for (int i = 0; i < 4; i++) out.writeFloat(i % 2 == 0 ? 0 : 0.1f);
    for (int s : new int[] {0, 0, 10, 0, 0, 10}) out.writeShort(s);
    out.write(new byte[3 * 3 + 3 * 4 + 3 * 4]); // normals, tangents, colours
    for (int i = 0; i < 3; i++) out.write(new byte[] {0, 100, 0, 0}); // bone 0, weight 1
    for (int s : new int[] {0, 1, 2}) out.writeShort(s);
    return bytes.toByteArray();
  }

  /** One descriptor drawing with the given program and texture, then the skeleton and the mesh. */
  static byte[] module(String program, String texture, String skeleton, String mesh) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(1);
    out.writeInt(0);
    opt(out, program);
    for (int i = 0; i < 3; i++) out.writeInt(0);
    opt(out, texture);
    for (int i = 0; i < 4; i++) out.writeBoolean(false);
    for (int i = 0; i < 4; i++) out.writeFloat(0);
    out.writeInt(0);
    out.writeFloat(0);
    out.writeFloat(0);
    opt(out, skeleton);
    opt(out, mesh);
    return bytes.toByteArray();
  }

  private static void opt(DataOutputStream out, String s) throws IOException {
    out.writeBoolean(s != null);
    if (s != null) out.writeUTF(s);
  }
}
