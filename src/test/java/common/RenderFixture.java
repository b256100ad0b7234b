package common;

import adapter.AdaGL;

import core.NumObj;
import core.Program;

import drawable.ImageSpace;

import engine.CommandRecorder;
import engine.GsManager;
import engine.ImageCache;
import engine.ShaderManager;

import java.lang.reflect.Field;
import java.util.Arrays;

import shader.BaseShader;

/**
 * Shared set-up for recorder and replay tests: screen targets, a recording screen pass, and a
 * shader whose programs count as already compiled (AdaGL with the recording GLES20 shadow).
 */
public final class RenderFixture {
  private RenderFixture() {}

  /** Keeps every variant bit; remembers the model-view scale when a program is picked. */
  public static final class TestShader extends BaseShader {
    public float lastModelViewScale;

    @Override
    public int getFlagMask() {
      return 0xFF;
    }

    @Override
    public int selectBasicProgram(AdaGL gl, String name, RenderState renderState) {
      lastModelViewScale = gl.getViewModelMatrix().m00;
      return super.selectBasicProgram(gl, name, renderState);
    }
  }

  /** Starts a frame on screen pass 0 of an 800x600 screen, recording active. */
  public static void beginFrame() {
    ImageCache.videoMemoryTotal = 1 << 30;
    new ImageSpace("screen", 64, 64, 0, 0, 1);
    new ImageSpace("post2", 64, 64, 1, 1, 1);
    GsManager.viewport[2] = 800;
    GsManager.viewport[3] = 600;
    GsManager.scale = 1.0F;
    // the stencil layout GsManager sets: (limit, shift, mask) per level
    int[] masks = {32, 3, 248, 4, 1, 254, 2, 0, 255};
    System.arraycopy(masks, 0, CommandRecorder.stencilMasks, 0, masks.length);
    CommandRecorder.active = true;
    CommandRecorder.suspended = false;
    CommandRecorder.resetState();
    CommandRecorder.beginScreenPass(0, 0);
  }

  public static void endFrame() {
    CommandRecorder.recycleBatch();
  }

  /** A GL adapter whose current program has no uniforms, and a shader with ready programs. */
  public static AdaGL newGl() {
    AdaGL gl = new AdaGL(800, 600);
    Arrays.fill(gl.textureUniforms, -1);
    Arrays.fill(gl.argUniforms, -1);
    Arrays.fill(gl.matUniforms, -1);
    ShaderManager.currentShader = new TestShader();
    ShaderManager.batchMode = false;
    ShaderManager.currentTexture = null;
    for (String name : new String[] {"shape", "standard", "font01", "quadrangle"})
      ShaderManager.shaders.put(name, new ShaderManager.ShaderEntry(compiled(1), name, null, 0, ""));
    return gl;
  }

  /** Program ids per variant for one shader name (variant bits outside the keys are dropped). */
  public static void programs(String name, int variantMask, int... variantAndId) {
    ShaderManager.ShaderEntry entry =
        new ShaderManager.ShaderEntry(compiled(variantAndId[1]), name, null, variantMask, "");
    for (int i = 2; i < variantAndId.length; i += 2)
      entry.programs.put(new NumObj(variantAndId[i]), compiled(variantAndId[i + 1]));
    ShaderManager.shaders.put(name, entry);
  }

  private static Program compiled(int id) {
    Program program = new Program("-.vs", "-.fs");
    program.pg = id;
    return program;
  }

  /** An instance made without running its constructor (for classes that read assets there). */
  @SuppressWarnings("unchecked")
  public static <T> T blank(Class<T> type) {
    try {
      Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
      f.setAccessible(true);
      Object unsafe = f.get(null);
      return (T) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
