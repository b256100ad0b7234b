package common;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test shadow of GLES20 that keeps the draw calls, the client vertex data and the stencil
 * functions that reach GL, and answers an empty extension string so AdaGL can be built.
 */
@Implements(GLES20.class)
public class RecordingGLES20 {
  /** One glDrawArrays call with the floats of the client vertex pointer current at that time. */
  public static final class Draw {
    public final int mode, first, count, size;
    public final float[] vertices;

    Draw(int mode, int first, int count, int size, float[] vertices) {
      this.mode = mode;
      this.first = first;
      this.count = count;
      this.size = size;
      this.vertices = vertices;
    }
  }

  public static final List<Draw> draws = new ArrayList<>();
  /** func, ref, mask per glStencilFunc call. */
  public static final List<int[]> stencilFuncs = new ArrayList<>();
  private static float[] pointer = new float[0];
  private static int pointerSize;

  public static void clear() {
    draws.clear();
    stencilFuncs.clear();
    pointer = new float[0];
  }

  @Implementation
  protected static String glGetString(int name) {
    return "";
  }

  @Implementation
  protected static void glVertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, Buffer ptr) {
    ByteBuffer bytes = ((ByteBuffer) ptr).duplicate().order(ByteOrder.nativeOrder());
    float[] floats = new float[bytes.remaining() / 4];
    bytes.asFloatBuffer().get(floats);
    pointer = floats;
    pointerSize = size;
  }

  @Implementation
  protected static void glDrawArrays(int mode, int first, int count) {
    draws.add(new Draw(mode, first, count, pointerSize, pointer));
  }

  @Implementation
  protected static void glStencilFunc(int func, int ref, int mask) {
    stencilFuncs.add(new int[] {func, ref, mask});
  }
}
