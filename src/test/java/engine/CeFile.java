package engine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Test helper: writes a full .ce (composite) file element by element. */
public final class CeFile {
  /** One element; arrays left null are written empty. */
  public static final class Element {
    public short[] lodIndices;
    public short[] boneIndices; // pick shapes: a header (frame << 5 | records), 7 a record: kind (1 = sphere), centre, radius, height, extent
    public short[] frameIndices; // cull bounds: the same header, 7 a record: kind (1 = sphere), centre, radius or extents
    public float[] translations;
    public short[] rotationIdx;
    public float[] rotations;
    public float[] scales; // light keys
    public short[] scaleIdx;
    public float[] weights;
    public float[][] segmentKeys; // one segment per entry, each a list of 18-float keys
    public short loopLength = 1;
    public boolean loopable;
  }

  final List<Element> elements = new ArrayList<>();
  /** Sprite sheets (.ie) that type 4 keys draw, by index. */
  public String[] objectRefs = {};

  public Element element() {
    Element e = new Element();
    elements.add(e);
    return e;
  }

  public byte[] bytes() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int i = 0; i < 3; i++) out.writeShort(0); // no string, script or effect refs
    out.writeShort(objectRefs.length);
    for (String ref : objectRefs) out.writeUTF(ref);
    out.writeShort(elements.size());
    for (Element e : elements) {
      shorts(out, null); // segmentOffsets
      shorts(out, e.lodIndices);
      shorts(out, e.boneIndices);
      shorts(out, e.frameIndices);
      floats(out, e.translations);
      shorts(out, e.rotationIdx);
      floats(out, e.rotations);
      floats(out, e.scales);
      shorts(out, e.scaleIdx);
      floats(out, e.weights);
      float[][] segments = e.segmentKeys == null ? new float[0][] : e.segmentKeys;
      out.writeShort(segments.length);
      for (float[] keys : segments) {
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeByte(0); // quality level
        out.writeShort(1);
        out.writeBoolean(false);
        out.writeShort(0);
        out.writeShort(keys.length / 18);
        for (float f : keys) out.writeFloat(f);
        for (int i = 0; i < 4; i++) out.writeShort(0); // tangent, time, value index, step data
      }
      out.writeShort(e.loopLength);
      out.writeBoolean(e.loopable);
      out.writeBoolean(false); // mirrored
      out.writeShort(0); // priority
      out.writeShort(0); // billboard
      out.writeBoolean(false); // hidden
      out.writeShort(0); // offset
    }
    return bytes.toByteArray();
  }

  static void shorts(DataOutputStream out, short[] values) throws IOException {
    out.writeShort(values == null ? 0 : values.length);
    if (values != null) for (short v : values) out.writeShort(v);
  }

  static void floats(DataOutputStream out, float[] values) throws IOException {
    out.writeShort(values == null ? 0 : values.length);
    if (values != null) for (float v : values) out.writeFloat(v);
  }
}
