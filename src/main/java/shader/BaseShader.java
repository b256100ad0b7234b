/*
 * Draws one RenderState's mesh. It picks a compiled program from feature bits, switches to it,
 * sets uniforms, binds textures and vertex buffers, and issues the draw calls. render chooses cull
 * mode, color mask and depth mask and calls drawMesh once or twice. drawMesh uploads uniforms,
 * checks and binds attribute buffers, then draws one indexed range or a series of joint segments.
 * Attribute locations are cached per program in ProgramHandles, and the last bound program,
 * buffers, vertex array and textures are kept in fields so repeated binds are skipped; reset
 * clears these caches. A subclass must override getFlagMask.
 */
package shader;

import adapter.AdaGL;

import android.opengl.GLES20;

import common.Descriptor;
import common.RenderNode;
import common.RenderState;
import common.UniformSet;

import core.HashMap;
import core.Matrix4;
import core.NumObj;
import core.Vector4;

import drawable.ImageSpace;

import engine.GsManager;
import engine.ScriptVars;
import engine.ShaderManager;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class BaseShader
{
	/**
	 * Last id passed to gl.setProgram; reset sets it to -1 so the next useProgram always switches.
	 */
	public int currentProgram;
	/**
	 * Maps a program id, wrapped in NumObj, to its ProgramHandles.
	 */
	public HashMap programCache = new HashMap();
	/**
	 * Reused only as a lookup key; it is never stored, because setValue changes it.
	 */
	public NumObj programKey = new NumObj(0);
	public int cameraPosLoc;
	public int vec4ArrayLoc;
	public int vertexLoc;
	public int coordLoc;
	public int normalLoc;
	public int tanLoc;
	public int colorLoc;
	public int boneLoc;

	public static final String unitNames[][] = new String[6][];
	public static String particleProgramNames[] = {"particle20", "particle21", "particle30", "particle31"};
	/**
	 * Sent as the camera-position uniform each time a program that has that uniform is switched
	 * in.
	 */
	public static float uniformVector[] = new float[4];

	/**
	 * Texture id last bound on each of units 0 to 7.
	 */
	public int boundTextures[] = new int[8];

	/**
	 * Static counters shared by all shader instances; useProgram and bindTextures increment them.
	 */
	public static int programSwitches;
	public static int textureBinds;
    
    /**
     * Buffer ids last bound per attribute; 0 means none, so any non-zero id causes a rebind.
     */
    public int vertexBuffer = 0;
    public int coordBuffer = 0;
    public int normalBuffer = 0;
    public int tanBuffer = 0;
    public int colorBuffer = 0;
    public int boneBuffer = 0;
    public int indexBuffer = 0;
    /**
     * Starts at -1 so any array id, including 0, counts as a change.
     */
    public int vertexArray = -1;
	
	// 根据渲染状态组合特性位后取得程序
	public int selectProgram(AdaGL gl, String name, RenderState renderState)
	{
		RenderNode renderNode = ShaderManager.currentState;
		// Each test sets one bit: 128 when texture is positive, 64 and 32 for positive m30 and
		// m31, 16 for material sizeA 1, 8 for |weight| over 1, 4 when enabled, 2 when dirty. The
		// mask then clears bits: with 146 (128+16+2), 128+64+2 = 194 becomes 130.
		int flag = 0;

		// Bones
		flag |= renderState.texture > 0 ? 128 : 0;

		flag |= renderNode.scratchMatrix.m30 > 0f ? 64 : 0;

		flag |= renderNode.scratchMatrix.m31 > 0f ? 32 : 0;

		Descriptor material = renderState.material;
		// A null material leaves bit 16 clear.
		flag |= (material != null) && (material.sizeA == 1) ? 16 : 0;

		flag |= Math.abs(renderState.weight) > 1f ? 8 : 0;

		flag |= renderState.enabled ? 4 : 0;

		flag |= ShaderManager.dirty ? 2 : 0;

		flag &= getFlagMask();

        return ShaderManager.compileShader(gl, name, flag);
	}

	/**
	 * Uses only bits 64, 32, 8 and 2, none of which depend on texture, material or enabled;
	 * drawVertices uses it for "shape".
	 */
	public int selectBasicProgram(AdaGL gl, String name, RenderState renderState)
	{
		RenderNode renderNode = ShaderManager.currentState;
		int flag = 0;

		flag |= renderNode.scratchMatrix.m30 > 0f ? 64 : 0;

		flag |= renderNode.scratchMatrix.m31 > 0f ? 32 : 0;

		flag |= Math.abs(renderState.weight) > 1f ? 8 : 0;

		flag |= ShaderManager.dirty ? 2 : 0;

		flag &= getFlagMask();

		return ShaderManager.compileShader(gl, name, flag);
	}

	/**
	 * The base version throws a NullPointerException via throw null, so program selection works
	 * only in a subclass that overrides this.
	 */
	public int getFlagMask()
	{
		throw null;
	}

	public void setFrameUniforms(AdaGL gl, RenderState renderState)
	{
		RenderNode renderNode = ShaderManager.currentState;

		float seconds;
		ImageSpace img;

		if(gl.hasArg(1))
		{
			// Time wraps every 300 seconds: generation 18030 at 60 frames per second gives 300.5,
			// which becomes 0.5.
			seconds = (float)ScriptVars.generation / ScriptVars.framesPerSecond % 300f;
			float texCoords[] = renderState.texCoords;
			if(texCoords == null)
			{
				img = renderNode.fallbackTexture;
				// Sends reciprocal sizes: a 256 by 512 fallback image gives 1/256 and 1/512.
				gl.setUniArg(1, 1f/img.width, 1f/img.height, seconds, renderState.weight);
			}
			else
			{
				// When present, texCoords[0] and [1] take the place of width and height.
				gl.setUniArg(1, 1f/texCoords[0], 1f/texCoords[1], seconds, renderState.weight);
			}
		}
		
		if(gl.hasTexture(6))
		{
			img = renderNode.fallbackTexture;
			Vector4 texelScale = ShaderManager.currentState.texelScale;
			gl.setUniArg(2, texelScale.x, texelScale.y, texelScale.z, texelScale.w);
			// Writes textureIds[6]; drawMesh calls this before bindTextures, so this texture is
			// bound in the same draw.
			renderState.textureIds[6] = img.getColorBuffer(gl);
		}
	}

	public void drawVertices(AdaGL gl, RenderState renderState, int size)
	{
		// In batch mode the program and buffers stay as the caller set them.
		if(!ShaderManager.batchMode)
		{
			// 使用 shape 程序
			useProgram(gl, selectBasicProgram(gl, "shape", renderState));

			// 直接使用内存中的顶点数据
			if(AdaGL.UseVertexArray)
			{
				if(vertexArray != 0)
				{
					// Unbinding the vertex array and array buffer makes vertexAttribPointer read
					// byteData from memory; the cached ids are reset so the next mesh draw binds
					// its buffers again.
					gl.bindVertexArray(0);
					vertexArray = 0;
				}
				gl.enableVertexAttribArray(vertexLoc);
			}
			gl.bindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			vertexBuffer = 0;
		}
		gl.vertexAttribPointer(vertexLoc, size, GLES20.GL_FLOAT, false, 0, renderState.byteData);
		// width, height and level are passed, in that order, as the three drawArrays arguments.
		gl.drawArrays(renderState.width, renderState.height, renderState.level);
	}
	
	public void drawMesh(AdaGL gl, RenderState renderState)
	{
		UniformSet uniformSet = ShaderManager.currentTexture;

		Descriptor material = renderState.material;

		// 决定缩放坐标取模还是截断
		boolean fallback = material.flagCount == 0;
		if((material.scaleX != 0 || material.scaleY != 0) && material.slots[0].isReady())
		{
			fallback = false;
		}
		
		// 传递偏移
		if(gl.hasArg(0))
		{
			gl.setUniArg(0, material.offsets);
		}
		
		// 传递缩放
		float scale = renderState.pointSize;
		float scaleX = material.scaleX;
		float scaleY = material.scaleY;
		// Example: scaleX 0.75 with pointSize 4 gives 3.0, which wraps to 0.0 or clamps to 2.0; a
		// zero scale stays 0.
		if(scaleX != 0) scaleX = wrapCoord(scaleX * scale, fallback);
		if(scaleY != 0) scaleY = wrapCoord(scaleY * scale, fallback);
		// The fourth component is layer, which OutlineShader sets to 1 for its second pass.
		gl.setUniArg(3, scaleX, scaleY, scale, renderState.layer);
		
		setFrameUniforms(gl, renderState);

		applyMatrixUniforms(gl);
		
		if(uniformSet != null)
			uniformSet.apply(gl, renderState);
		
		bindTextures(gl, renderState);

		// 检查约定
		if(ScriptVars.os == 0 && !AdaGL.UseVertexArray)
		{
			// Checked only when OS is 0 and without vertex arrays: every attribute the program
			// uses needs a nonzero buffer id. The fields map as offset to vertex, count to coord,
			// first to normal, last to tan, primitive to color and texture to bone.
			if(vertexLoc != -1 && renderState.offset == 0)
			{
				throw new RuntimeException("Need vertex data");
			}
			if(coordLoc != -1 && renderState.count == 0)
			{
				throw new RuntimeException("Need coord data");
			} 
			if(normalLoc != -1 && renderState.first == 0)
			{
				throw new RuntimeException("Need normal data");
			}
			if(tanLoc != -1 && renderState.last == 0)
			{
				throw new RuntimeException("Need tan data");
			}
			if(colorLoc != -1 && renderState.primitive == 0)
			{
				throw new RuntimeException("Need color data");
			}
			if(boneLoc != -1 && renderState.texture == 0)
			{
				throw new RuntimeException("Need bone data");
			}
		}
		
		// 绑定数据
		if(!AdaGL.UseVertexArray)
		{
			bindVertexBuffer(gl, renderState.offset, 3);
			// The coord component count is flags * 2, e.g. flags 2 gives 4 floats per vertex.
			bindCoordBuffer(gl, renderState.count, renderState.flags * 2);

			int id;
			
			// 法线
			id = renderState.first;
			if(id != 0 && normalLoc != -1)
			{
				if(normalBuffer != id)
				{
					gl.bindBuffer(GLES20.GL_ARRAY_BUFFER, id);
					gl.vertexAttribPointer(normalLoc, 3, GLES20.GL_FLOAT, false, 0, 0);
					normalBuffer = id;
				}
			}

			// 切线
			id = renderState.last;
			if(id != 0 && tanLoc != -1)
			{
				if(tanBuffer != id)
				{
					gl.bindBuffer(GLES20.GL_ARRAY_BUFFER, id);
					gl.vertexAttribPointer(tanLoc, 4, GLES20.GL_FLOAT, false, 0, 0);
					tanBuffer = id;
				}
			}
			
			// 颜色
			id = renderState.primitive;
			if(id != 0 && colorLoc != -1)
			{
				if(colorBuffer != id)
				{
					gl.bindBuffer(GLES20.GL_ARRAY_BUFFER, id);
					gl.vertexAttribPointer(colorLoc, 4, GLES20.GL_FLOAT, false, 0, 0);
					colorBuffer = id;
				}
			}
			
			// 索引
			id = renderState.format;
			// The index buffer is bound even when its id is 0, unlike the attribute buffers, which
			// skip id 0.
			if(indexBuffer != id)
			{
				gl.bindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, id);
				indexBuffer = id;
			}
		}
		else
		{
			// 绑定顶点数组
			int arrayId = renderState.target;
			// With vertex arrays, all attribute and index bindings come from the array object in
			// target.
			if(vertexArray != arrayId)
			{
				gl.bindVertexArray(arrayId);
				vertexArray = arrayId;
			}
		}
		
		// 打开深度写入
		if(GsManager.useWhite && renderState.material.sizeA < 2)
		{
			// Depth writes are on only around this draw, and only for materials with sizeA below
			// 2.
			gl.checkStateApply();
			gl.depthMask(true);
		}
		
		if(renderState.texture == 0)
		{
			// One indexed draw: level unsigned-short indices, starting at offset height.
			gl.drawElements(GLES20.GL_TRIANGLES, renderState.level, GLES20.GL_UNSIGNED_SHORT, renderState.height);
		}
		
		// Bones
		else
		{
			int id = renderState.texture;
			if(id != 0 && boneLoc != -1)
			{
				if(boneBuffer != id)
				{
					gl.bindBuffer(GLES20.GL_ARRAY_BUFFER, id);
					gl.vertexAttribPointer(boneLoc, 4, GLES20.GL_FLOAT, false, 0, 0);
					boneBuffer = id;
				}
			}
			// 每段: 索引偏移, 索引数量, 骨骼数, 骨骼数据
			FloatBuffer floatData = renderState.floatData;
			((Buffer)floatData).position(renderState.stride);
			// The float at position stride holds the segment count.
			int numJoints  = (int)floatData.get();
			int bones, offset, count, position;
			for(int j = 0; j < numJoints; j++)
			{
				offset = (int)floatData.get();
				count = (int)floatData.get();
				bones = (int)floatData.get();
				// The next segment's start is computed before the upload, which may move the
				// buffer position; each joint takes 3 vec4s, so 2 bones skip 24 floats.
				position = floatData.position() + bones*4*3;
				gl.uniform4fv(vec4ArrayLoc, bones*3, floatData);
				// Draws this segment's count indices from offset, using the joint uniforms just
				// uploaded.
				gl.drawElements(GLES20.GL_TRIANGLES, count, GLES20.GL_UNSIGNED_SHORT, offset);
				((Buffer)floatData).position(position);
			}
		}
		
		// 关闭深度写入
		if(GsManager.useWhite && renderState.material.sizeA < 2)
		{
			gl.depthMask(false);
		}
	}
	
	public void applyMatrixUniforms(AdaGL gl)
	{
		Matrix4 transform = ShaderManager.currentState.scratchMatrix;
		
		// Same m30 and m31 tests as bits 64 and 32 in selectProgram, so only programs built with
		// those bits get the matrix.
		if(transform.m30 > 0f || transform.m31 > 0f)
		{
			gl.setUniMat(0, transform);
		}
	}

    public void useProgram(AdaGL gl, int id)
    {
        // The early return also skips the handle lookup, so the location fields still belong to
        // the current program.
        if(currentProgram == id)
        {
            return;
        }
        
		currentProgram = id;
		gl.setProgram(id);
		programSwitches++;

		// Handles
		ProgramHandles handles = (ProgramHandles)programCache.get(programKey.setValue(id));
		if(handles == null)
		{
			handles = new ProgramHandles(gl, id);
			// A new NumObj is stored because programKey is reused and changed on each lookup.
			programCache.put(new NumObj(id), handles);
		}
		cameraPosLoc = handles.cameraPosLoc;
		vec4ArrayLoc = handles.vec4ArrayLoc;
		vertexLoc = handles.vertexLoc;
		coordLoc =  handles.coordLoc;
		normalLoc = handles.normalLoc;
		tanLoc = handles.tanLoc;
		colorLoc = handles.colorLoc;
		boneLoc = handles.boneLoc;
		// A location of -1 means the program lacks the uniform.
		if(cameraPosLoc >= 0)
		{
			gl.uniform4fv(cameraPosLoc, 1, uniformVector, 0);
		}
    }

	/**
	 * 截断坐标
	 * 
	 * @param coord 坐标
	 * @param wrap  为true时取模, 否则限制在[-2, 2]
	 * @return      处理后的坐标
	 */
	public final float wrapCoord(float coord, boolean wrap)
	{
		if(wrap)
			return coord % 1f;
		else if(coord < -2.0f)
			return -2.0f;
		else if(coord > 2.0f)
			return 2.0f;
		else
			return coord;
	}

    // 重置缓存
    public void resetCache()
    {
        vertexBuffer = 0;
        coordBuffer = 0;
        normalBuffer = 0;
        tanBuffer = 0;
        colorBuffer = 0;
        boneBuffer = 0;
        indexBuffer = 0;
        // -1 rather than 0, because drawVertices binds array 0 and records it as 0.
        vertexArray = -1;
    }

    public void bindCoordBuffer(AdaGL gl, int id, int size)
    {
        // Skipped for id 0 or when the program has no coord attribute; the cache check avoids
        // binding the same buffer twice.
        if(id != 0 && coordLoc != -1)
        {
            if(coordBuffer != id)
            {
                gl.bindBuffer(GLES20.GL_ARRAY_BUFFER, id);
                gl.vertexAttribPointer(coordLoc, size, GLES20.GL_FLOAT, false, 0, 0);
                coordBuffer = id;
            }
        }
    }

    public void bindTextures(AdaGL gl, RenderState renderState)
    {
		int textureId;

		// Bind textures
		for(int i = 0; i < 8; i++)
		{
			textureId = renderState.textureIds[i];
			if(textureId != 0)
			{
				// A unit is rebound only when its id changed and the program uses that unit; an id
				// of 0 leaves the unit unchanged.
				if(boundTextures[i] != textureId && gl.hasTexture(i))
				{
					gl.activeTexture(GLES20.GL_TEXTURE0 + i);
					gl.bindTexture(GLES20.GL_TEXTURE_2D, textureId);
                    boundTextures[i] = textureId;
                    textureBinds++;
				}
			}
		}
    }

    public void bindVertexBuffer(AdaGL gl, int id, int size)
    {
        if(id != 0 && vertexLoc != -1)
        {
            if(vertexBuffer != id)
            {
                gl.bindBuffer(GLES20.GL_ARRAY_BUFFER, id);
                gl.vertexAttribPointer(vertexLoc, size, GLES20.GL_FLOAT, false, 0, 0);
                vertexBuffer = id;
            }
        }
    }
    
    public void reset()
    {
        resetCache();

        // 重置贴图
        for(int i = 0; i < 8; i++)
        {
            boundTextures[i] = 0;
        }

		currentProgram = -1;
    }

	public void render(AdaGL gl, RenderState renderState)
	{		
		int programId;
		int cullMode;
		Descriptor material = renderState.material;

		// The program is chosen by the material's label.
		programId = selectProgram(gl, material.label, renderState);
		useProgram(gl, programId);

		// 双面渲染
		if(material.sizeA == 2)
		{
			// Two-sided: draws with cull mode 1, then mode 2, and returns without the translucency
			// handling.
			gl.setCullMode(1);
			drawMesh(gl, renderState);

			gl.setCullMode(2);
			drawMesh(gl, renderState);
			return;
		}

		// 透明物体: 先只写深度
		if(gl.getColor()[3] < 1f)
		{
			// Depth-only prepass with cull mode 0; control then reaches the final drawMesh, which
			// draws color while depth writes are off.
			gl.colorMask(false, false, false, false);
            gl.setCullMode(0);
			gl.checkStateApply();
			gl.depthMask(true);
			drawMesh(gl, renderState);
			gl.depthMask(false);
			gl.colorMask(true, true, true, true);
		}

		// 普通物体
		else
		{
			// Cull mode 0 when sizeC is positive, otherwise 2.
			cullMode = material.sizeC > 0 ? 0 : 2;
			gl.setCullMode(cullMode);

			// 只写深度, 不写颜色
			if(material.id == 5)
			{
				// Material id 5 gets only this depth pass and returns without drawing color.
				gl.colorMask(false, false, false, false);
				drawMesh(gl, renderState);
				gl.colorMask(true, true, true, true);
				return;
			}
		}
        
        drawMesh(gl, renderState);
	}

	public class ProgramHandles
	{
		public int cameraPosLoc;
		public int vec4ArrayLoc;
		public int vertexLoc;
		public int coordLoc;
		public int normalLoc;
		public int tanLoc;
		public int colorLoc;
		public int boneLoc;
		
		public ProgramHandles(AdaGL gl, int programId)
		{
			// Get data Locations
			cameraPosLoc = gl.getUniformLocation(programId, "uni_CameraPosition");
			vec4ArrayLoc = gl.getUniformLocation(programId, "uni_Vec4Array");
			vertexLoc = gl.getAttribLocation(programId, "att_Vertex");
			coordLoc = gl.getAttribLocation(programId, "att_Coord");
			normalLoc = gl.getAttribLocation(programId, "att_Normal");
			tanLoc = gl.getAttribLocation(programId, "att_Tan");
			colorLoc = gl.getAttribLocation(programId, "att_Color");
			boneLoc = gl.getAttribLocation(programId, "att_Bone");

			// Enable arrays
			if(AdaGL.UseVertexArray)
				return;
			enableAttrib(gl, vertexLoc);
			enableAttrib(gl, coordLoc);
			enableAttrib(gl, normalLoc);
			enableAttrib(gl, tanLoc);
			enableAttrib(gl, colorLoc);
			enableAttrib(gl, boneLoc);
		}
		
		public final void enableAttrib(AdaGL gl, int index)
		{
			if(index >= 0)
			{
				gl.enableVertexAttribArray(index);
			}
		}
	}
}
