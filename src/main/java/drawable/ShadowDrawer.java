/*
 * Draws a batch of shadow quads for a SpriteImage with the "shadowf" program. While
 * quadVertexBuffer is still 0, a call first builds GL buffers for 64 quads (positions, texture
 * coordinates, indices), plus a vertex array when AdaGL.UseVertexArray is set, and keeps their ids
 * in static fields. Each call then puts those ids and the caller's floats into the RenderState and
 * uploads the floats as vec4 uniforms. It then draws six indices per quad.
 */
package drawable;

import adapter.AdaGL;

import common.RenderState;
import common.Toolkit;

import engine.ShaderManager;
import engine.SpriteImage;

import shader.BaseShader;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class ShadowDrawer {
	
    public static String shaderName;
    public float[] values;
    public int count;
    public int index;
    
    /**
     * Ids of the shared quad objects; quadVertexBuffer at 0 means they have not been built yet.
     */
    public static int quadVertexArray;
	public static int quadVertexBuffer;
	public static int quadTexCoordBuffer;
	public static int quadIndexBuffer;
	
	public static void drawShadow(AdaGL gl, SpriteImage srcImg, float[] vertexBuf, int byteSize) {
	   
        RenderState renderState = RenderState.getInstance();
        BaseShader shader = ShaderManager.currentShader;
        
        // Lazily build the shared quad buffers (64 quads) on first use
        if (quadVertexBuffer == 0) {
            // Sized for the largest of the three fills: 64 quads × 4 vertices × 3 floats × 4 bytes
            // = 3072. Texture coordinates need 2048 bytes and indices 768.
            ByteBuffer buffer = Toolkit.getNativeBuffer(64 * 4 * 3 * 4);
            for (int i = 0; i < 64; i++) {
                // The first float of each vertex is the quad number i and the other two are a
                // corner of the square from -1 to 1, so the 64 quads differ only in that number.
                buffer.putFloat(i);
                buffer.putFloat(-1.0f);
                buffer.putFloat(-1.0f);
                
                buffer.putFloat(i);
                buffer.putFloat(-1.0f);
                buffer.putFloat(1.0f);
                
                buffer.putFloat(i);
                buffer.putFloat(1.0f);
                buffer.putFloat(1.0f);
                
                buffer.putFloat(i);
                buffer.putFloat(1.0f);
                buffer.putFloat(-1.0f);
            }
            ((Buffer) buffer).flip();
            quadVertexBuffer = Toolkit.buildBuffer(gl, 34962, buffer);
            
            ((Buffer) buffer).clear();
            for (int i = 0; i < 64; i++) {
                // The texture coordinates follow the corners in order with v flipped: corner
                // (-1,-1) maps to (0,1) and (1,1) maps to (1,0).
                buffer.putFloat(0.0f);
                buffer.putFloat(1.0f);
                
                buffer.putFloat(0.0f);
                buffer.putFloat(0.0f);
                
                buffer.putFloat(1.0f);
                buffer.putFloat(0.0f);
                
                buffer.putFloat(1.0f);
                buffer.putFloat(1.0f);
            }
            ((Buffer) buffer).flip();
            quadTexCoordBuffer = Toolkit.buildBuffer(gl, 34962, buffer);
            
            ((Buffer) buffer).clear();
            for (int i = 0; i < 64; i++) {
                // Two triangles per quad, (base, base+1, base+2) and (base, base+2, base+3); the
                // largest index, 255, fits in a short.
                short base = (short) (i * 4);
                
                buffer.putShort(base);
                buffer.putShort((short) (base + 1));
                buffer.putShort((short) (base + 2));
                buffer.putShort(base);
                buffer.putShort((short) (base + 2));
                buffer.putShort((short) (base + 3));
            }
            ((Buffer) buffer).flip();
            quadIndexBuffer = Toolkit.buildBuffer(gl, 34962, buffer);
            
            if (AdaGL.UseVertexArray) {
                int[] arr = new int[1];
                gl.genVertexArrays(1, arr, 0);
                quadVertexArray = arr[0];
                // Attribute 0 takes 3 floats and attribute 1 takes 2. The index buffer bound as
                // 34963 while this array is bound is recorded in it, and binding 0 afterwards
                // keeps later binds out of it.
                gl.bindVertexArray(quadVertexArray);
                gl.bindBuffer(34962, quadVertexBuffer);
                gl.enableVertexAttribArray(0);
                gl.vertexAttribPointer(0, 3, 5126, false, 0, 0);
                gl.bindBuffer(34962, quadTexCoordBuffer);
                gl.enableVertexAttribArray(1);
                gl.vertexAttribPointer(1, 2, 5126, false, 0, 0);
                gl.bindBuffer(34963, quadIndexBuffer);
                gl.bindVertexArray(0);
            }
            // The binds above bypass the shader's cached binding ids, so its cache is reset.
            ShaderManager.currentShader.resetCache();
        }
        renderState.vertices = vertexBuf;
        renderState.stride = byteSize;
        renderState.texture = 0;
        // The GL ids are stored in offset, target, count and format, and read back below to bind
        // the quads.
        renderState.offset = quadVertexBuffer;
        renderState.target = quadVertexArray;
        renderState.count = quadTexCoordBuffer;
        renderState.format = quadIndexBuffer;
        int[] shaderTextures = renderState.textureIds;
        
        // Outline-only images skip loading, so textureIds[0] may receive 0.
        if (srcImg.textureId == 0 && !srcImg.outlineOnly) {
            srcImg.loadTexture(gl);
        }
        
        shaderTextures[0] = srcImg.textureId;
        
        String shadowProgram;
        shadowProgram = "shadowf";
        int programId = shader.selectBasicProgram(gl, shadowProgram, renderState);
        shader.useProgram(gl, programId);

        // stride is treated as a float count: ceil(stride/4) vec4 values are uploaded, so stride 8
        // sends 2.
        gl.uniform4fv(shader.vec4ArrayLoc, (int) Math.ceil(renderState.stride / 4.0), renderState.vertices, 0);
        gl.setUniArg(3, 0.0f, 0.0f, 0.0f, 0.0f);

        shader.setFrameUniforms(gl, renderState);
        shader.applyMatrixUniforms(gl);
        shader.bindTextures(gl, renderState);
        
        if (!AdaGL.UseVertexArray) {
            shader.bindVertexBuffer(gl, renderState.offset, 3);
            shader.bindCoordBuffer(gl, renderState.count, 2);
            
            int indexBuf = renderState.format;
            // Binds only when the shader's cached id differs, then updates the cache; the
            // vertex-array branch does the same.
            if (shader.indexBuffer != indexBuf) {
            	gl.bindBuffer(34963, indexBuf);
            	shader.indexBuffer = indexBuf;
            }
        } else {
            int vao = renderState.target;
            if (shader.vertexArray != vao) {
            	gl.bindVertexArray(vao);
            	shader.vertexArray = vao;
            }
        }
        
        // Each vec4 is one quad of 6 indices, so stride 8 draws 12. stride/4 must not exceed the
        // 64 quads built above.
        gl.drawElements(4, (renderState.stride / 4) * 6, 5123, 0);
	}
    
    public ShadowDrawer(int index) {
        this.index = index;
    }
    
	public static void setShaderName(String name) {
        shaderName = name;
    }
	
}
