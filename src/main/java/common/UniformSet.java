/*
 * Collects shader inputs for one draw: three 5-float rows used as uniform vectors, four rows
 * forming a 4x4 matrix, and texture Renderables. apply sends these to AdaGL and records the
 * rendered texture ids in a RenderState. Element 4 of each row is a set flag: setRow writes 1, and
 * apply sends a vector only when that flag is positive.
 */
package common;

import adapter.AdaGL;

import core.Matrix4;
import core.ObjVector;

import drawable.ImageSpace;

import engine.SpriteImage;

public final class UniformSet
{
   public UniformSet()
   {
      matrices = new float[7][5]; // rows 0-2 uniform vectors, rows 3-6 matrix
      textures = new Renderable[3];
   }

   public void setKey(String key)
   {
      this.key = key;
      // Selecting a key resets slot to 0, whereas setKeyIndex chooses the slot explicitly.
      slot = 0;
   }

   public void setRow(int index, float m0, float m1, float m2, float m3)
   {
      float[] row = matrices[index];
      row[0] = m0;
      row[1] = m1;
      row[2] = m2;
      row[3] = m3;
      // Marks the row as set so apply will send it.
      row[4] = 1;
   }

   public void setRowFromArray(int index, ScriptObj arg)
   {
      float[] row = matrices[index];
      ObjVector array = arg.getAry();
      // The array must have at least four elements, each read through getDec.
      row[0] = ((ScriptObj)array.get(0)).getDec();
      row[1] = ((ScriptObj)array.get(1)).getDec();
      row[2] = ((ScriptObj)array.get(2)).getDec();
      row[3] = ((ScriptObj)array.get(3)).getDec();
      row[4] = 1;
   }

   public void setKeyIndex(String key, int index)
   {
      this.key = key;
      slot = index;
   }

   public void setTexture(int unit, String file)
   {
      // A name without a '.' is taken from ImageSpace, while a name with an extension is loaded
      // through SpriteImage.
      textures[unit] = (file.indexOf('.') < 0) ? ImageSpace.obtain(file) : SpriteImage.acquire(file);
   }

   public void apply(AdaGL gl, RenderState rs)
   {
      // texture
      for (int n=0; n < 2; n++)
      {
         Renderable comp = textures[n];
         // Units 0 and 1 fill textureIds 1 and 2; textureIds 0 is not touched here.
         if (comp != null) rs.textureIds[n+1] = comp.render(gl);
      }

      // vector
      for (int n=0; n < 3; n++)
      {
         // Vector rows 0 to 2 go to uniform arguments 3 to 5.
         int index = 3+n;
         if (gl.hasArg(index))
         {
            float[] vector = matrices[n];
            // Rows never set keep flag 0 from the new array and are skipped.
            if (vector[4] > 0) gl.setUniArg(index, vector);
         }
      }

      if (gl.hasMat(3))
      {
         for (int row=0; row < 4; row++)
         {
            float[] m = matrices[3+row];
            // The four matrix rows are sent one by one into matrix 3, with the flag element
            // ignored.
            gl.setUniMat(3, row, m[0], m[1], m[2], m[3]);
         }
      }
   }

   public void setMatrices(Matrix4 tmp)
   {
      // Each stored row holds one column of tmp, so row 3 receives m00, m10, m20 and m30; the
      // stored matrix is the transpose.
      setRow(3, tmp.m00, tmp.m10, tmp.m20, tmp.m30);
      setRow(4, tmp.m01, tmp.m11, tmp.m21, tmp.m31);
      setRow(5, tmp.m02, tmp.m12, tmp.m22, tmp.m32);
      setRow(6, tmp.m03, tmp.m13, tmp.m23, tmp.m33);
   }

   public float[][] matrices;
   public Renderable[] textures;
   public String key;
   public int slot;
}
