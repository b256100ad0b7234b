/*
 * Carries the parameters of a single draw call: transform, material, buffers, vertex data,
 * colours, texture ids and counts. Instances come from a fixed ring of 16 that is built when the
 * class loads. getInstance hands them out in turn and resets only some fields, so the others keep
 * whatever the previous user left. An instance is handed out again after 16 more calls, so it must
 * not be held beyond that.
 */
package common;

import core.Matrix4;

import engine.GsMMC;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class RenderState
{
   public RenderState()
   {

   }

   public Matrix4 transform;
   public Descriptor material;
   public FloatBuffer floatData;
   public ByteBuffer byteData;
   public float[] vertices, texCoords;
   public float[] ambient = new float[4], diffuse = new float[4];
   public float pointSize, weight, lifeTime, depth;
   public int[] textureIds = new int[8];
   public int first, last, vertexCount, indexCount, primitive, format;
   public int width, height, stride, target, texture, level, layer;
   public int count, offset, flags;
   public boolean visible, enabled;

   public static RenderState getInstance()
   {
      RenderState rs = pool[poolIndex++];
      // Wraps the ring index, so the 17th call returns the same object as the 1st.
      if (poolIndex == pool.length) poolIndex = 0;

      for (int n=0; n < 8; n++) rs.textureIds[n] = 0;

      rs.floatData = null;
      rs.byteData = null;
      rs.vertices = null;
      rs.texCoords = null;
      rs.material = null;
      rs.visible = false;
      rs.enabled = false;
      // The default flags value is 1, not 0.
      rs.flags = 1;
      rs.weight = 0;
      rs.layer = 0;

      return rs;
   }

   public static int poolIndex = 0;
   public static RenderState[] pool = new RenderState[16]; static
   {
      for (int n=0; n < pool.length; n++) pool[n] = new RenderState();
      GsMMC.applyMemory(8*1024*pool.length); // 128KB
   }
}
