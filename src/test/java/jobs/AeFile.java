/*
 * Serialises tracks of layers into the byte layout of a .ae animation through a big-endian
 * DataOutputStream. Tests fill pool, scriptRefs and tracks, then call bytes. It first adds every
 * script reference and image name to the string pool, because the pool is written ahead of
 * everything that refers to it by index.
 */
package jobs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Test helper: writes a .ae animation from tracks of layers, each layer with its keys and an optional image. */
final class AeFile {
  /**
   * Strings by position; index adds each string only once, so a repeated image shares one entry.
   */
  final List<String> pool = new ArrayList<>();
  final List<String> scriptRefs = new ArrayList<>();
  final List<Track> tracks = new ArrayList<>();

  static final class Track {
    short[] timeKeys = new short[0];
    final List<Layer> layers = new ArrayList<>();
    boolean looping;
    short frameCount = 1;
  }

  static final class Layer {
    String image;
    float[] keys = new float[0];
  }

  /** One key: start frame, action id, reference id, position; scale 1, no rotation, full colour. */
  static float[] key(float start, int action, int ref, float x, float y) {
    // The 14 values must stay in this order and count, because bytes divides the key array by 14.
    return new float[] {start, action, ref, 0, x, y, 1, 1, 0, 1, 0, -1, -1, -1};
  }

  private short index(String s) {
    if (!pool.contains(s)) pool.add(s);
    return (short) pool.indexOf(s);
  }

  byte[] bytes() throws IOException {
    // Pooling must finish here: the later index calls during writing only look strings up, since
    // all are present by then.
    for (String s : scriptRefs) index(s);
    for (Track t : tracks)
      for (Layer l : t.layers)
        if (l.image != null) index(l.image);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(pool.size());
    // writeUTF prefixes each string with its two-byte length.
    for (String s : pool) out.writeUTF(s);
    out.writeShort(0);
    out.writeShort(scriptRefs.size());
    for (String s : scriptRefs) out.writeShort(index(s));
    out.writeShort(tracks.size());
    for (Track t : tracks) {
      out.writeShort(0);
      out.writeShort(0);
      out.writeShort(t.timeKeys.length);
      for (short s : t.timeKeys) out.writeShort(s);
      out.writeShort(t.layers.size());
      for (Layer l : t.layers) {
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeShort(0);
        // 0 marks a layer with an image, -1 one without; the image block below is written only in
        // the first case.
        out.writeShort(l.image != null ? 0 : -1);
        out.writeShort(0);
        if (l.image != null) {
          out.writeShort(-1);
          out.writeShort(-1);
          out.writeShort(index(l.image));
          for (int i = 0; i < 9; i++) out.writeShort(0);
        }
        out.writeShort(t.frameCount);
        out.writeBoolean(false);
        out.writeShort(1);
        // Key count: each key is 14 floats, as key builds it, so one key gives 1.
        out.writeShort(l.keys.length / 14);
        for (float f : l.keys) out.writeFloat(f);
        for (int i = 0; i < 4; i++) out.writeShort(0);
      }
      out.writeBoolean(t.looping);
      out.writeShort(t.frameCount);
      out.writeBoolean(false);
      out.writeShort(0);
    }
    return bytes.toByteArray();
  }
}
