package jobs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Test helper: writes a sprite sheet (.ie) in the layout SpriteImage reads, from a readable
 * description: sprites (a texture rectangle and its size), frames (lists of parts placing
 * sprites) and a one-colour texture of the given size.
 */
public final class SheetFile {
  private final int width, height, argb;
  private boolean clamped = true;
  private final List<float[]> sprites = new ArrayList<>();
  private final List<float[]> frames = new ArrayList<>();
  private final List<float[]> parts = new ArrayList<>();

  /** A texture of width x height pixels, all of one colour. */
  public SheetFile(int width, int height, int argb) {
    this.width = width;
    this.height = height;
    this.argb = argb;
  }

  /** The texture repeats beyond its edges instead of being clamped to them. */
  public SheetFile repeated() {
    clamped = false;
    return this;
  }

  /** A sprite: texture corners u0,v0 - u1,v1 and its size in pixels. */
  public SheetFile sprite(float u0, float v0, float u1, float v1, float w, float h) {
    sprites.add(new float[] {u0, v0, u1, v1, w, h});
    return this;
  }

  /** A frame of the given size (read back as its x and y size) made of parts {sprite, x, y}. */
  public SheetFile frame(float sizeX, float sizeY, float[]... frameParts) {
    frames.add(new float[] {parts.size() * 7, 0, 0, sizeY, sizeX, frameParts.length});
    for (float[] p : frameParts) parts.add(new float[] {p[0], p[1], p[2], 1, 1, 0, 1});
    return this;
  }

  public static float[] part(int sprite, float x, float y) {
    return new float[] {sprite, x, y};
  }

  public byte[] bytes() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.write(new byte[17]);
      out.writeBoolean(false); // compressed
      out.writeBoolean(false); // mipmapped
      out.writeBoolean(clamped);
      out.writeBoolean(true); // alpha
      out.writeShort(sprites.size());
      out.writeShort(frames.size());
      out.writeShort(parts.size());
      for (List<float[]> table : List.of(sprites, frames, parts)) {
        for (float[] entry : table) for (float f : entry) out.writeFloat(f);
      }
      texture(out, width, height, argb);
      return bytes.toByteArray();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The tail of an .ie: its size, then its pixels (RGBA, all of one colour) gzipped after their length. */
  public static void texture(DataOutputStream out, int width, int height, int argb) throws IOException {
    out.writeInt(width);
    out.writeInt(height);
    byte[] pixels = new byte[width * height * 4];
    for (int i = 0; i < pixels.length; i += 4) {
      pixels[i] = (byte) (argb >> 16);
      pixels[i + 1] = (byte) (argb >> 8);
      pixels[i + 2] = (byte) argb;
      pixels[i + 3] = (byte) (argb >> 24);
    }
    out.writeInt(pixels.length);
    GZIPOutputStream zip = new GZIPOutputStream(out);
    zip.write(pixels);
    zip.finish();
    out.flush();
  }
}
