package common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: writes a .ke skeleton. Bones have a rest translation and position keys only (time in
 * hundredths, then x, y, z, stored in steps of 0.01); modules are frame ranges.
 */
public final class KeFile {
  private final List<float[]> bones = new ArrayList<>(); // parent, rest x y z, then keys of 4
  private final List<int[]> modules = new ArrayList<>(); // start, end, looping
  public String root; // the root name, or none

  public KeFile bone(int parent, float x, float y, float z, float... keys) {
    float[] b = new float[4 + keys.length];
    b[0] = parent;
    b[1] = x;
    b[2] = y;
    b[3] = z;
    System.arraycopy(keys, 0, b, 4, keys.length);
    bones.add(b);
    return this;
  }

  public KeFile module(int start, int end, boolean looping) {
    modules.add(new int[] {start, end, looping ? 1 : 0});
    return this;
  }

  public byte[] bytes(float duration) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeBoolean(root != null);
    if (root != null) out.writeUTF(root);
    out.writeShort(modules.size());
    for (int[] m : modules) {
      for (int i = 0; i < 4; i++) out.writeShort(0); // no translation, rotation, scale ids or links
      out.writeShort(m[0]);
      out.writeShort(m[1]);
      out.writeBoolean(m[2] != 0);
    }
    out.writeShort(bones.size());
    for (float[] b : bones) {
      out.writeShort((int) b[0]);
      for (float f : new float[] {b[1], b[2], b[3], 0, 0, 0, 1, 1, 1}) out.writeFloat(f);
      for (int i = 0; i < 3; i++) {
        out.writeFloat(0); // base
        out.writeFloat(0.01f); // step
      }
      out.writeShort((b.length - 4) / 4);
      for (int k = 4; k < b.length; k += 4) {
        out.writeShort((int) b[k] / 2); // times are stored halved
        for (int i = 1; i < 4; i++) out.writeShort(Math.round(b[k + i] * 100));
      }
      out.writeShort(0); // no rotation keys
      for (int i = 0; i < 6; i++) out.writeFloat(0);
      out.writeShort(0); // no scale keys
    }
    out.writeFloat(duration);
    return bytes.toByteArray();
  }
}
