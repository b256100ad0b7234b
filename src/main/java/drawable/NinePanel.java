/*
 * Caches per-image panel vertex buffers and records draw commands that use them. drawPanel and
 * drawNine set the shared probe's key and hash from the image resource name plus a name or index.
 * On a cache miss they build a new entry, free cache memory for it and insert it first in the LRU
 * queue. Every hit or insert stamps lastUsedFrame with the current generation, which isDiscardable
 * compares, and render binds the buffer that createBuffers built from vertices writeVertices put
 * in scratchBuffer.
 */
package drawable;

import adapter.AdaGL;

import common.DrawItem;
import common.MemoryG;
import common.RenderState;
import common.Toolkit;
import common.UniformSet;

import engine.CommandRecorder;
import engine.GsManager;
import engine.ShaderManager;

import shader.BaseShader;

import java.nio.ByteBuffer;

public final class NinePanel implements MemoryG {

	public int key;
	public int hash, memory;
	/**
	 * Layout set by createBuffers: 0 buffer id, 1 vertex count, 2 width, 3 height, 4 vertex array
	 * id or 0.
	 */
	public int[] bufferInfo;
	public int lastUsedFrame;

	public static int[] vertexArrayIds = new int[2];
	/**
	 * Holds vertices before upload; each writeVertices call adds 24 floats, 96 bytes, of its
	 * 16384.
	 */
	public static ByteBuffer scratchBuffer = Toolkit
			.getNativeBuffer(16384);
	public static UniformSet panelUniforms;
	/**
	 * Lookup probe only: withName or withKey overwrite its key and hash before each cache get, and
	 * it is never inserted into the cache itself.
	 */
	public static NinePanel shared;
	public static int[] indices;
	
	static{
		shared=new NinePanel();
		panelUniforms = new UniformSet();
		panelUniforms.key="ninepanel";

		// two triangles per cell of the 3x3 grid
		indices=new int[36*3*2];
		int idx=0;
		// Each cell writes six column,row pairs; row 0, col 0 gives (0,4),(0,5),(1,4) and
		// (1,4),(0,5),(1,5).
		for(int row=0;row<3;row++){
			int col=0;
			do{
				indices[idx++]=col;
				indices[idx++]=4+row;
				indices[idx++]=col;
				indices[idx++]=5+row;
				indices[idx++]=1+col;
				indices[idx++]=4+row;
				indices[idx++]=1+col;
				indices[idx++]=4+row;
				indices[idx++]=col;
				indices[idx++]=5+row;
				indices[idx++]=1+col;
				indices[idx++]=5+row;
				col++;
			}while(col<3);
		}
	}

	public static void drawPanel(engine.SpriteImage image, String nam, int index, boolean isTiled,
			float scale, int width, float x, float y, int height) {
		if (!CommandRecorder.isActive() || image.outlineOnly) {
			return;
		}
		NinePanel shader;
		    // A non-null name picks the name key; otherwise index and tiling form the key.
		    if(nam != null) {
		    	shader = shared.withName(image.resourceName, nam);
		    }else {
		    	shader = shared.withKey(image.resourceName, index, isTiled);
		    }
			shader = (NinePanel) engine.ImageCache.get(shader);
			if (shader == null) {
				shader = new NinePanel(image, nam, index, isTiled);
				engine.ImageCache.ensureFree(shader.getMemory());
				engine.ImageCache.lruQueue.appendFirst(shader);
			}
			shader.lastUsedFrame = GsManager.generation;
			// Translation and uniform scale are applied only when they differ from identity, with
			// the matching pop after the item is appended.
			boolean transformed = (x != 0. || y != 0. || scale != 1.) ? true : false;
			if (transformed) {
				CommandRecorder.pushMatrix();
				CommandRecorder.translateTransform(x, y, 0);
				CommandRecorder.scaleTransform(scale, scale, 1);
			}
			DrawItem item = CommandRecorder.obtainCommand();
			item.type = 20;
			item.source = image;
			item.payload = shader;
			item.attachment = nam;
			item.flag = isTiled;
			item.intArg0 = index;
			item.intArg1 = width;
			item.intArg2 = height;
			CommandRecorder.applyState(item);
			// The Y axis is flipped at once only when no subpass is needed.
			if (!CommandRecorder.needsSubpass()) {
				CommandRecorder.flipMatrixY(item.matrix);
			}
			CommandRecorder.currentPass.children.append(item);
			if (transformed) {
				CommandRecorder.popMatrix();
			}
		}

	@Override
	public boolean isDiscardable() {
		// An entry last used in generation 5 becomes discardable once generation reaches 6.
		return this.lastUsedFrame < GsManager.generation;
	}

	public static void drawNine(engine.SpriteImage image, float x, float y, float width, float height, int index) {
		if (!CommandRecorder.isActive() || image.outlineOnly) {
			return;
		}
		NinePanel panel = shared.withName(image.resourceName, "nine");
		panel = (NinePanel) engine.ImageCache.get(panel);
		if (panel == null) {
			panel = new NinePanel(image);
			engine.ImageCache.ensureFree(panel.getMemory());
			engine.ImageCache.lruQueue.appendFirst(panel);
		}
		panel.lastUsedFrame = GsManager.generation;
		boolean transformed = x == 0. && y == 0. ? false : true;
		if (transformed) {
			CommandRecorder.pushMatrix();
			CommandRecorder.translateTransform(x, y, 0);
		}
		DrawItem item = CommandRecorder.obtainCommand();
		item.type = 21;
		item.source = image;
		item.payload = panel;
		// Unlike drawPanel, no Y flip happens here; whether a subpass is needed is stored in the
		// item's flag instead.
		item.flag = CommandRecorder.needsSubpass();
		item.x = width;
		item.y = height;
		item.intArg0 = index;
		CommandRecorder.applyState(item);
		CommandRecorder.currentPass.children.append(item);
		if (transformed) {
			CommandRecorder.popMatrix();
		}
	}

	public void render(AdaGL gl, engine.SpriteImage texId) {
		// In batch mode only vertex data is bound before drawing bufferInfo[1] vertices; program
		// and textures are left as the caller set them.
		if (engine.ShaderManager.batchMode) {
			BaseShader program = engine.ShaderManager.currentShader;
			int vbo = this.bufferInfo[4];
			int buffer = this.bufferInfo[0];
			int count = this.bufferInfo[1];
			if (!AdaGL.UseVertexArray) {
				program.bindVertexBuffer(gl, buffer, 4);
			} else {
				if (program.vertexArray != vbo) {
					gl.bindVertexArray(vbo);
					program.vertexArray = vbo;
				}
			}
			gl.drawArrays(4, 0, count);
		} else {
			RenderState state = RenderState.getInstance();
			BaseShader prog = engine.ShaderManager.currentShader;
			state.offset = this.bufferInfo[0];
			state.target = this.bufferInfo[4];
			int[] textureIds = state.textureIds;
			// The texture is loaded on first use unless the image is outline only.
			if (texId.textureId == 0 && !texId.outlineOnly) {
				texId.loadTexture(gl);
			}
			textureIds[0] = texId.textureId;
			state.level = this.bufferInfo[1];
			UniformSet uniforms = engine.ShaderManager.currentTexture;
			String programName;
			// A current texture uniform set with a key selects that program and sets uniform 0
			// from its first matrix; otherwise the quadrangle program is used.
			if (uniforms != null && (programName = uniforms.key) != null) {
				prog.useProgram(gl, prog.selectBasicProgram(gl, programName, state));
				gl.setUniArg(0, uniforms.matrices[0]);
			} else {
				prog.useProgram(gl, prog.selectBasicProgram(gl, "quadrangle", state));
			}
			prog.bindTextures(gl, state);
			if (!AdaGL.UseVertexArray) {
				prog.bindVertexBuffer(gl, state.offset, 4);
			} else {
				if (prog.vertexArray != state.target) {
					gl.bindVertexArray(state.target);
					prog.vertexArray = state.target;
				}
			}
			gl.drawArrays(4, 0, state.level);
		}
	}
	
	public NinePanel withKey(String key, int idx, boolean tiled) {
		int h = key.hashCode();
		int tmp = tiled ? 0x4F : 7;
		// Because + binds tighter than ^, key is (h + tmp) ^ idx: h 10, idx 3, untiled gives tmp
		// 7, key 17 ^ 3 = 18 and hash 20.
		this.key = h + tmp ^ idx;
		this.hash = h + idx + tmp;
		return this;
	}

	public NinePanel withName(String key, String idx) {
		int h = key.hashCode();
		int tmp = idx.hashCode();
		// key is (h + 97) ^ tmp; equals needs both key and hash to match.
		this.key = h + 97 ^ tmp;
		this.hash = h + tmp + 97;
		return this;
	}

	public void createBuffers(AdaGL gl, int quadCount, int panelWidth, int panelHeight) {
		int[] info = new int[5];
		info[0] = Toolkit.buildBuffer(gl, 34962, scratchBuffer);
		info[1] = 6 * quadCount;
		info[2] = panelWidth;
		info[3] = panelHeight;
		if (AdaGL.UseVertexArray) {
			int buffer = info[0];
			gl.genVertexArrays(1, vertexArrayIds, 0);
			gl.bindVertexArray(vertexArrayIds[0]);
			gl.bindBuffer(34962, buffer);
			gl.enableVertexAttribArray(0);
			gl.vertexAttribPointer(0, 4, 5126, false, 0, 0);
			gl.bindVertexArray(0);
			info[4] = vertexArrayIds[0];
		} else {
			info[4] = 0;
		}
		this.bufferInfo = info;
		ShaderManager.currentShader.resetCache();
	}


	public NinePanel() {
    }

	public NinePanel(engine.SpriteImage image) {
		this.memory = 864;
		this.withName(image.getResourceName(), "nine");
	}
	
	public NinePanel(engine.SpriteImage image, String name, int index, boolean isTiled) {
		int length = name != null ? name.length() : Toolkit.intLength(index);
		// The estimate grows with name length, or with the index's intLength when name is null:
		// name "ok" gives (2*2+2)*16 = 96.
		this.memory = ((length * 2) + 2) * 16;
		String resourceName = image.getResourceName();
		if (name == null) {
			this.withKey(resourceName, index, isTiled);
		} else {
			this.withName(resourceName, name);
		}
	}

	/**
	 * Appends one quad as six vertices of four floats at scratchBuffer's current position: the
	 * first pair spans x to x + coords[4] and 0 to coords[5], the second takes corners from
	 * coords[0..3]. Returns the width coords[4] so a caller can advance x.
	 */
	public float writeVertices(float[] coords, float x) {
		float x1 = coords[0];
		float y1 = coords[1];
		float x2 = coords[2];
		float y2 = coords[3];
		float x3 = coords[4];
		float y3 = coords[5];
		float x3plus = x + x3;
		scratchBuffer.putFloat(x);
		scratchBuffer.putFloat(0f);
		scratchBuffer.putFloat(x1);
		scratchBuffer.putFloat(y1);
		scratchBuffer.putFloat(x);
		scratchBuffer.putFloat(y3);
		scratchBuffer.putFloat(x1);
		scratchBuffer.putFloat(y2);
		scratchBuffer.putFloat(x3plus);
		scratchBuffer.putFloat(y3);
		scratchBuffer.putFloat(x2);
		scratchBuffer.putFloat(y2);
		scratchBuffer.putFloat(x3plus);
		scratchBuffer.putFloat(y3);
		scratchBuffer.putFloat(x2);
		scratchBuffer.putFloat(y2);
		scratchBuffer.putFloat(x3plus);
		scratchBuffer.putFloat(0f);
		scratchBuffer.putFloat(x2);
		scratchBuffer.putFloat(y1);
		scratchBuffer.putFloat(x);
		scratchBuffer.putFloat(0f);
		scratchBuffer.putFloat(x1);
		scratchBuffer.putFloat(y1);
		return x3;
	}

	@Override
	public void dispose() {
		// Only the memory estimate is cleared; GPU objects are released by dispose(gl).
		memory=0;
	}

	@Override
	public void dispose(adapter.AdaGL gl) {
		// bufferInfo is nulled after deletion, so a second call returns early.
		int[] info = this.bufferInfo;
		if (info==null) {
			return;
		}
		gl.deleteVertexArrays(1, this.bufferInfo, 4);
		gl.deleteBuffers(1, this.bufferInfo, 0);
		this.bufferInfo = null;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof NinePanel) {
 			NinePanel other = (NinePanel) o;
			if (this.hash == other.hash && this.key == other.key) {
 				return true;
			}
		}
		return false;
	}

	@Override
	public int getMemory() {
		return this.memory;
	}

	@Override
	public int hashCode() {
		return this.hash;
	}
}
