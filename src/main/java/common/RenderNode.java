/*
 * RenderNode holds one render pass: its camera matrices, frustum planes, a stack of mask regions
 * and a list of DrawItem children that it sorts and then draws. setViewport or setViewportSize
 * builds the projection, view, inverse-view and frustum data. sortChildren orders the children
 * with one of two comparators, first sorting any linked parent and child nodes. render walks the
 * children in that order, sets per-item GL state, then dispatches on item.type to primitive,
 * sprite, text, mesh, particle, trail, mask, nested-pass and blit drawing. Static fields in
 * ShaderManager (currentState, currentShader, batchMode, currentTexture) carry state between
 * render and the drawers it calls.
 */
package common;

import adapter.AdaGL;

import core.Matrix4;
import core.NumVector;
import core.ObjVector;
import core.Vector3;
import core.Vector4;

import drawable.ImageSpace;
import drawable.NinePanel;
import drawable.PrimitiveDrawer;
import drawable.ShadowDrawer;
import drawable.TextArea;

import engine.CommandRecorder;
import engine.EngineException;
import engine.GsManager;
import engine.ParticleEmitter;
import engine.ScriptVars;
import engine.ShaderManager;
import engine.SpriteImage;
import engine.TextRenderer;

import math.Camera;
import math.Frustum;

import shader.BaseShader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public final class RenderNode {
	
	/**
	 * Scratch matrix shared by every node; updateFrustumPlanes overwrites it on each call, so its
	 * contents hold projection times view only until the next such call on any node.
	 */
	public static Matrix4 combinedMatrix = new Matrix4();
	
	/**
	 * Returns true only when itemA ranks strictly above itemB. Which key chain applies depends on
	 * itemA.drawMode alone. For blended items, ones with nonzero lodLevel rank below ones without,
	 * and depth decides last. source must be non-null on the unblended path.
	 */
	public static core.Comparable opaqueComparator = new core.Comparable(){
		@Override
		public boolean compare(Object a, Object b) {
			DrawItem itemA = (DrawItem)a;
			DrawItem itemB = (DrawItem)b;
			int i1 = itemA.priority;
			int i2 = itemB.priority;
			if(i1 < i2) return false;
			else if(i1 > i2) return true;
			// Because the chain is picked from itemA alone, compare(a, b) and compare(b, a) can
			// take different chains when exactly one of the two items is blended.
			int mode1 = itemA.drawMode;
			if(mode1 > 0){
				i1 = itemA.order;
				i2 = itemB.order;
				if(i1 < i2) return false;
				else if(i1 > i2) return true;
				if(itemA.lodLevel != 0){
					if(itemB.lodLevel == 0) return false;
				}else if(itemB.lodLevel != 0){
					return true;
				}
				return itemA.depth > itemB.depth;
			}
			i1 = itemA.order;
			i2 = itemB.order;
			if(i1 < i2) return false;
			else if(i1 > i2) return true;
			// Items with equal priority and order are grouped by source hash. For example, with
			// order 3 on both and hashes 7 and 5, the item hashing 7 ranks above; equal sources
			// have equal hashes and so sit together.
			i1 = itemA.source.hashCode();
			i2 = itemB.source.hashCode();
			if(i1 < i2) return false;
			else if(i1 > i2) return true;
			// intArg0 is the last tie-break. When every key is equal, both directions return false
			// and neither item ranks above the other.
			i1 = itemA.intArg0;
			i2 = itemB.intArg0;
			return i1 > i2;
		}
	};
	
	/**
	 * Ranks by sortKey first. Beyond that, only items in the same pass (drawIndex), with itemA
	 * suppressed, and in the same contextKey bucket get a further order.
	 */
	public static core.Comparable maskComparator = new core.Comparable(){
		@Override
		public boolean compare(Object a, Object b) {
			DrawItem itemA = (DrawItem)a;
			DrawItem itemB = (DrawItem)b;
			int i1 = itemA.sortKey;
			int i2 = itemB.sortKey;
			if(i1 < i2) return false;
			else if(i1 > i2) return true;
			// Pairs from different passes, items without a layer, and items in different 64-wide
			// contextKey buckets (contextKey >> 6) never rank above one another, so only items
			// inside one bucket are ordered by contextKey, type and source.
			if(itemA.drawIndex != itemB.drawIndex) return false;
			if(!itemA.suppressed) return false;
			// Example: contextKeys 70 and 100 both shift to bucket 1, so 100 ranks above 70. Keys
			// 63 and 64 fall in buckets 0 and 1, and neither ranks above the other.
			i1 = itemA.contextKey >> 6;
			i2 = itemB.contextKey >> 6;
			if(i1 != i2) return false;
			i1 = itemA.contextKey;
			i2 = itemB.contextKey;
			if(i1 < i2) return false;
			else if(i1 > i2) return true;
			i1 = itemA.type;
			i2 = itemB.type;
			if(i1 < i2) return false;
			else if(i1 > i2) return true;
			// A null source on either side stops the chain with false rather than calling
			// hashCode.
			if(itemA.source == null) return false;
			if(itemB.source == null) return false;
			i1 = itemA.source.hashCode();
			i2 = itemB.source.hashCode();
			return i1 > i2;
		}
	};
	
	//data
	public ObjVector children = new ObjVector();
	/**
	 * sortChildren sorts the nodes linked here before this one and then clears both links, so each
	 * linked node is sorted through this node once.
	 */
	public RenderNode parent, child;
	public int sortKeyA, sortKeyB;
	/**
	 * render reads maskTexture and targetTexture through ShaderManager.currentState when drawing
	 * mesh items. fallbackTexture gets the depth attachment when a depth-tested item is followed
	 * by one that is not.
	 */
	public ImageSpace maskTexture, targetTexture, fallbackTexture;
	/**
	 * sortByMask chooses maskComparator over opaqueComparator in sortChildren. Both setViewport
	 * methods reset it to false and set dirty to true.
	 */
	public boolean hasFlag, sortByMask, dirty;
	/**
	 * passType 0 makes this node ShaderManager.currentState and allows mask textures on meshes.
	 * Types 1 and 2 switch mesh drawing to the depth and geometry_emissive programs.
	 */
	public int passType, depth;
	public Matrix4
		projectionMatrix = new Matrix4(),
		viewMatrix = new Matrix4(),
		inverseViewMatrix = new Matrix4(),
		cachedViewMatrix = new Matrix4(),
		maskMatrix = new Matrix4(),
		uvMatrix = new Matrix4(),
		scratchMatrix = new Matrix4();
	public Matrix4[] matrixPool = new Matrix4[32];
	public Frustum frustumPlanes = new Frustum();
	public Camera viewport = new Camera();
	public Vector4 offsetVector = new Vector4(), texelScale = new Vector4();
	/**
	 * Holds (start, size) pairs for nested masks, and maskDepth counts ints rather than pairs. The
	 * top pair sits at maskDepth-2 and maskDepth-1, and eight ints fit four nested masks.
	 */
	public int[] maskStack = new int[8];
	public int maskDepth;
	public ShadowDrawer bufferPool;
	public int layer;
	
	/**
	 * Fills every matrixPool slot up front, so pool entries are non-null from construction on. The
	 * index seeds both the ShadowDrawer and layer.
	 */
	public RenderNode(int index){
		bufferPool = new ShadowDrawer(index);
		for(int i1=0;i1<matrixPool.length;i1++){
			matrixPool[i1] = new Matrix4();
		}
		layer = index;
	}
	
	/**
	 * Draws children in their current list order, so call sortChildren first. lodLevel,
	 * renderFlags and, under useWhite, drawMode are written back into each item as it is drawn.
	 */
	public void render(AdaGL gl, RenderPool pool){
		gl.setProjectionMatrix(this.projectionMatrix);
		gl.setViewMatrix(this.viewMatrix);
		viewport.uploadUniforms();
		if(passType == 0){ 
			ShaderManager.currentState = this;
		}
		gl.checkStateApply();
		// lastColor is compared by reference. setColor is skipped only when the next item holds
		// the same array object, and an equal array with a different identity is sent again.
		float[] lastColor = null; DrawItem item; UniformSet texture;
		// depthTestMode keeps the previous item's lodLevel. flushNeeded is raised when depth use
		// ends and is served after the first later item whose renderFlags differ from its
		// predecessor's.
		float depthTestMode = 0;
		boolean flushNeeded = false;
		float lastTest = 0;
		for(int i1=0;i1<children.size();i1++){
			item = (DrawItem)children.get(i1);
			ShaderManager.batchMode = item.batched;
			// Without a depth texture every item is forced to lodLevel 0. With one, a material in
			// slot 1 forces lodLevel 1, and any nonzero lodLevel clears the item's renderFlags.
			if((!GsManager.hasDepthTexture))
				item.lodLevel = 0;
			else{
				texture = item.material;
				if(texture != null && texture.slot == 1)
					item.lodLevel = 1;
				if(item.lodLevel != 0){
					item.renderFlags = 0;
				}
			}
			// Runs only on the transition from a nonzero lodLevel to 0. It clears texture slot 6
			// in the GL and in the shader's bound-texture cache, then reattaches depth through
			// fallbackTexture.
			if(depthTestMode != 0 && item.lodLevel == 0)
			{ //下一个不用深度检测
				gl.activeTexture(33990);
				gl.bindTexture(3553, 0);
				ShaderManager.currentShader.boundTextures[6] = 0;
				fallbackTexture.attachDepth(gl);
				flushNeeded = true;
			}
			depthTestMode = item.lodLevel;
			// useWhite overwrites the item's drawMode in place, so a later sort with
			// opaqueComparator sends this item down the blended chain.
			if(GsManager.useWhite)
			{
				gl.setCullMode(2);
				item.drawMode = 2;
			}
			gl.setViewModelMatrix(item.matrix);
			if(lastColor != item.color){
				gl.setColor(item.color);
				lastColor = item.color;
			}
			ShaderManager.currentTexture = item.material;
			ShaderManager.dirty = item.mirrored;
			gl.setBlendMode(item.drawMode);
			gl.setTestMode(item.renderFlags);
			switch(item.type){
			case 10:
				// flag selects 6 instead of 2 as the last drawRect argument; case 11 likewise
				// selects 6 instead of 3.
				PrimitiveDrawer.drawRect(gl, item.x, item.y, item.width, item.height, item.flag ? 6 : 2);
				break;
			case 11:
				PrimitiveDrawer.drawCircle(gl, item.x, item.y, item.intArg0, item.intArg1, item.intArg2, item.flag ? 6 : 3);
				break;
			case 12:
				PrimitiveDrawer.drawLine(gl, item.x, item.y, item.width, item.height, item.x2, item.y2);
				break;
			case 13:
			{
				ByteBuffer byteBuffer = pool.byteBuffer;
				// The polyline data is read from the pool's shared byte buffer; intArg0 is passed
				// as its offset argument.
				PrimitiveDrawer.drawPolyline(gl, byteBuffer, item.intArg0, item.flag ? 4 : 2);
				break;
			}
			case 20:
			{
				NinePanel panel = (NinePanel)item.payload;
				SpriteImage spriteImage = (SpriteImage)item.source;
				String text = (String)item.attachment;
				int number = item.intArg0;
				boolean flipped = item.flag;
				int spacing = item.intArg1;
				int alignMode = item.intArg2;
				// The glyph strip is built once per panel, while bufferInfo is null, through the
				// static NinePanel.scratchBuffer. Later frames reuse it even if number or text
				// change.
				if(panel.bufferInfo == null){
					// 10 and 11 are the sign glyphs, offset by '0'
					int sign = 11;
					if(text == null){
						float[] coordinateInfo = new float[6];
						// The code reads the digit count from element 0 and digits from element 2
						// on, leaving element 1 for a sign glyph. Example: -5 unflipped keeps sign
						// 11, stores 11+48 in element 1, and draws glyph 11 then 5. A flipped 7
						// draws glyph 10 then 7.
						char[] numberDigits = Toolkit.parseNumber(number);
						int count = numberDigits[0];
						int start;
						if(!flipped && number >= 0){
							start = 2;
						}else{
							if(number >= 0){
								sign = 10;
							}
							sign = sign + 48;
							numberDigits[1] = (char) sign;
							count = count + 1;
							start = 1;
						}
						int frameX = (int) spriteImage.getFrameX(0);
						((Buffer) NinePanel.scratchBuffer).clear();
						int x = 0;
						// x advances by each glyph's width plus spacing and is truncated to int
						// each step. Example: advance 9.6 and spacing 2 give x = 11, then 22.
						for(int i = 0; i < count; i++){
							spriteImage.getCoords(numberDigits[i + start] - 48, coordinateInfo);
							float fx = x;
							x = (int) (fx + panel.writeVertices(coordinateInfo, fx)) + spacing;
						}
						((Buffer) NinePanel.scratchBuffer).flip();
						panel.createBuffers(gl, count, x, frameX);
					}else{
						float[] coordinateInfo = new float[6];
						int length = text.length();
						int frameX = (int) spriteImage.getFrameX(0);
						((Buffer) NinePanel.scratchBuffer).clear();
						int x = 0;
						for (int i = 0; i < length; i++) { 
							// Characters map to glyph indices by subtracting 48, and codes past
							// glyph 11 subtract a further 39. For example, '3' gives 3 and 'b'
							// (98) gives 50, then 11.
							int glyph = text.charAt(i) - 48;
							if (glyph > 11) {
								glyph = glyph - 39;
							}
							spriteImage.getCoords(glyph, coordinateInfo);
							float fx = x;
							x = (int) (fx + panel.writeVertices(coordinateInfo, fx)) + spacing;
						}
						((Buffer) NinePanel.scratchBuffer).flip();
						panel.createBuffers(gl, length, x, frameX);
					}
				}
				// Alignment uses the built strip's width and height from bufferInfo[2] and
				// bufferInfo[3].
				float offsetX = SpriteImage.alignOffsetX(alignMode, panel.bufferInfo[2]);
				float offsetY = SpriteImage.alignOffsetY(alignMode, panel.bufferInfo[3]);
				if(offsetX != 0 || offsetY != 0){
					gl.translate(offsetX, offsetY, 0);
				}
				panel.render(gl, spriteImage);
				break;
			}
			case 21:
			{
				NinePanel panel = (NinePanel)item.payload;
				SpriteImage spriteImage = (SpriteImage)item.source;
				float posX = item.x;
				float posY = item.y;
				int alignMode = item.intArg0;
				boolean flipped = item.flag;
				if (panel.bufferInfo == null) {
					// Frame 0's coords give inner-edge fractions. positions holds the column
					// widths (0, u1*w, 0, w*(1-u2)) and row heights, and uvs holds 0, u1, u2, 1 on
					// each axis. Example: w = 30 and u1 = 0.2 give positions[1] = 6.
					float[] coordinates = new float[6];
					spriteImage.getCoords(0, coordinates);
					float u1 = coordinates[0];
					float v1 = coordinates[1];
					float u2 = coordinates[2];
					float v2 = coordinates[3];
					float imageWidth = spriteImage.width;
					float imageHeight = spriteImage.height;
					float[] positions = new float[8];
					float[] uvs = new float[8];
					positions[0] = 0;
					positions[1] = u1 * imageWidth;
					positions[2] = 0;
					positions[3] = imageWidth * (1.0f - u2);
					positions[4] = 0;
					positions[5] = v1 * imageHeight;
					positions[6] = 0;
					positions[7] = imageHeight * (1.0f - v2);
					uvs[0] = 0;
					uvs[1] = u1;
					uvs[2] = u2;
					uvs[3] = 1;
					uvs[4] = 0;
					uvs[5] = v1;
					uvs[6] = v2;
					uvs[7] = 1;
					ByteBuffer scratch = NinePanel.scratchBuffer;
					int[] indices = NinePanel.indices;
					((Buffer) scratch).clear();
					// Each (column, row) index pair packs x + y*0.001 into one float, then the two
					// uvs, then a cell id columnCell + rowCell*0.1. For example, x 6 and y 4 give
					// 6.004.
					for (int i = 0; i < indices.length; i = i + 2) {
						int column = indices[i + 0];
						int row = indices[i + 1];
						int columnCell = column / 2;
						int rowCell = row / 6;
						scratch.putFloat((int) positions[column] + (int) positions[row] * 0.001f);
						scratch.putFloat(uvs[column]);
						scratch.putFloat(uvs[row]);
						scratch.putFloat(columnCell + rowCell * 0.1f);
					}
					((Buffer) scratch).flip();
					// Built as nine cells, with the right and bottom border sizes passed as the
					// strip extent that bufferInfo[2] and [3] later report.
					panel.createBuffers(gl, 9, (int) positions[3], (int) positions[7]);
				}
				// Here item.x and item.y are the requested panel size, used both for alignment and
				// for the stretch amount below. The y offset is negated unless flag is set.
				float offsetX = SpriteImage.alignOffsetX(alignMode, posX);
				float offsetY = SpriteImage.alignOffsetY(alignMode, posY);
				if(!flipped)
					offsetY = -offsetY;
				if(offsetX != 0 || offsetY != 0){
					gl.translate(offsetX, offsetY, 0);
				}
				// Row 0 of panelUniforms carries how far the requested size exceeds the built
				// border size. Without batching it is passed as the sink for this one draw and
				// then cleared.
				float extraW = posX - panel.bufferInfo[2];
				float extraH = posY - panel.bufferInfo[3];
				NinePanel.panelUniforms.setRow(0, extraW, extraH, 0, 0);
				if(ShaderManager.batchMode){
					gl.setUniArg(0, NinePanel.panelUniforms.matrices[0]);
					panel.render(gl, spriteImage);
				}
				else{
					ShaderManager.currentTexture = NinePanel.panelUniforms;
					panel.render(gl, spriteImage);
					ShaderManager.currentTexture = null;
				}
				break;
			}
			case 22:
				((SpriteImage)item.source).drawGroup(gl, item.intArg0, item.lodLevel);
				break;
			case 30:
			{
				TextArea area = (TextArea)item.source;
				SpriteImage spriteImage = (SpriteImage)item.payload;
				// Draws lines intArg0 up to, not including, intArg1. Each line is a NumVector of
				// 4-int records: x, y, an entry, and an unused fourth.
				int endLine = item.intArg1;
				ShaderManager.batchMode = false;
				gl.pushMatrix();
				for(int line = item.intArg0; line < endLine; line++){
					NumVector nodeVec = (NumVector) area.lines.get(line);
					for (int i6 = 0; i6 < nodeVec.size(); i6 = i6 + 4) {
						int i7 = nodeVec.get(i6 + 2);
						// negative entries are inline images
						if(i7 < 0){
							gl.pushMatrix();
							gl.translate(nodeVec.get(i6 + 0), nodeVec.get(i6 + 1), 0);
							spriteImage.draw(gl, -i7 - 1, 0.0f);
							gl.popMatrix();
							ShaderManager.batchMode = true;
						}
					}
					gl.translate(0, area.lineHeight, 0);
				}
				gl.popMatrix();
				ShaderManager.batchMode = false;
				break;
			}
			case 31:
			{
				TextArea area = (TextArea)item.source;
				int endLine = item.intArg1;
				TextRenderer textRenderer = TextRenderer.fonts[area.fontIndex];
				// Glyphs are scaled by wrapWidth / fontSize. Each line moves down by lineHeight
				// inside one push/pop, so the model matrix is unchanged afterwards.
				float renderScale = (float) area.wrapWidth / TextRenderer.fontSize;
				int textureSlot = -1;
				int lastRow = -1;
				ShaderManager.batchMode = false;
				gl.pushMatrix();
				for(int line = item.intArg0; line < endLine; line++) {
					NumVector atts = (NumVector) area.lines.get(line);
					for (int i6 = 0; i6 < atts.size(); i6 = i6 + 4) {
						int i7 = atts.get(i6 + 2);
						if (i7 < 0)
							continue;
						String string = (String) area.lineTexts.get(i7);
						if (string.length() < 1)
							continue;
						// The second record int packs two 16-bit fields: the high half goes to
						// drawText as i10, the low half as i8a. Example: 196613 gives 3 and 5.
						// Batching restarts whenever either field changes.
						int packed = atts.get(i6 + 1);
						int i10 = (packed >> 16) & 65535;
						int i8a = packed & 65535;
						if ((textureSlot != i10) || (lastRow != i8a)) {
							ShaderManager.batchMode = false;
							lastRow = i8a;
							textureSlot = i10;
						}
						gl.pushMatrix();
						gl.translate(atts.get(i6 + 0), 0, 0);
						gl.scale(renderScale, renderScale, 1);
						textRenderer.drawText(gl, string, 0, i8a, area.flags, false, i10, 0);
						gl.popMatrix();
						ShaderManager.batchMode = true;
					}
					gl.translate(0, area.lineHeight, 0);
				}
				gl.popMatrix();
				ShaderManager.batchMode = false;
				break;
			}
			case 32:
				((TextRenderer)item.source).drawText(gl, (String)item.payload, item.intArg0, item.intArg1, item.intArg2, item.flag, item.intArg3, item.intArg4);
				break;
			case 40:
			{
				// The mask texture is only offered in pass type 0 with a maskTexture set. desc.id
				// 2 also needs a targetTexture, otherwise enabled is dropped before the mask
				// matrices are uploaded.
				boolean enabled = false;
				if(this.maskTexture != null && this.passType == 0){
					enabled = true;
				}
				Descriptor desc = (Descriptor)item.payload;
				if(enabled){
					if(this.targetTexture == null && desc.id == 2){
						enabled = false;
					}
					else{
						gl.setUniMat(1, this.maskMatrix);
						gl.setUniMat(2, this.uvMatrix);
					}
				}
				int layerFlag = item.flag ? 1 : 0;
				ModelMesh mesh = (ModelMesh)item.source;
				FloatBuffer floatBufferA = pool.floatBuffer;
				int startIndex = item.intArg0;
				int stride = item.intArg1;
				float pointSize = item.x;
				float alpha = item.lodLevel;
				int passType = this.passType;
				// The mesh is skipped in passes 1 and 2 when currentProgram is below 1, when it
				// has no memory or bytes, or when the current color's alpha is under 0.01. GPU
				// buffers upload lazily on the first draw.
				if((ShaderManager.currentProgram >= 1 || passType != 2 && passType != 1)
						&& mesh.memorySize != 0 && mesh.totalBytes != 0 && !(gl.getColor()[3] < 0.01f)){
					if(mesh.positionBuffer == 0){
						mesh.uploadBuffers(gl);
					}
					// groupInfo holds 4 ints per group. Example: startIndex 2 gives base 8, and
					// groupInfo[9] = 10 gives 10*2*3 = 60 indices.
					int meshBase = startIndex * 4;
					int[] groupInfo = mesh.groupInfo;
					int totalIndexCount = groupInfo[meshBase + 1] * 2 * 3;
					int totalVertexCount = groupInfo[meshBase + 2] * 3;
					RenderState state = RenderState.getInstance();
					state.visible = true;
					// Each of the five descriptor slots renders and returns a texture id. A 0 from
					// any slot cancels the whole draw by nulling state.
					for(int i6=0;i6<5;i6++){
						Renderable object = desc.slots[i6];
						if(object == null){
							continue;
						}
						state.textureIds[i6] = object.render(gl);
						if(state.textureIds[i6] == 0){
							state.visible = false;
							break;
						}
					}
					if(!state.visible)
						state = null;
					else{
						// Slot 5 is filled by descriptor id: 1 uses the current pass's mask color
						// buffer, 2 the pass's target texture, and 4 the shared post target. The
						// framebuffers for 2 and 4 are allocated on first use.
						switch(desc.id){
						case 1:
							if(enabled)
							{
								state.textureIds[5] = ShaderManager.currentState.maskTexture.getColorBuffer(gl);
							}
							break;
						case 2:
							if(enabled)
							{
								ImageSpace target = ShaderManager.currentState.targetTexture;
								if(target.framebuffer == 0){
									target.allocate(gl);
								}
								state.textureIds[5] = target.texture;
							}
							break;
						case 4:
						{
							ImageSpace postTarget = CommandRecorder.postTarget;
							if(postTarget.framebuffer == 0){
								postTarget.allocate(gl);
							}
							state.textureIds[5] = postTarget.texture;
							break;
						}
						}	
						state.floatData = floatBufferA;
						state.stride = stride;
						state.material = desc;
						state.offset = mesh.positionBuffer;
						state.count = mesh.normalBuffer;
						state.flags = mesh.texCoordCount;
						state.first = mesh.colorBuffer;
						state.last = mesh.boneWeightBuffer;
						state.primitive = mesh.boneIndexBuffer;
						state.texture = mesh.texCoordBuffer;
						state.format = mesh.indexBuffer;
						state.target = mesh.vertexArray;
						state.level = totalVertexCount;
						state.height = totalIndexCount;
						state.pointSize = pointSize;
						if(stride < 0)
							state.texture = 0;
					}
					if(state != null){
						BaseShader shader = ShaderManager.currentShader;
						try{
							// Normal passes go through shader.render with mask, weight and layer
							// flags. Passes 1 and 2 select the depth or geometry_emissive program
							// and draw the mesh directly. Any exception is printed, then rethrown
							// as an EngineException naming the mesh.
							if(passType != 2 && passType != 1){
								state.enabled = enabled;
								state.weight = alpha;
								state.layer = layerFlag;
								shader.render(gl, state);
							}
							else
							{
								shader.useProgram(gl, shader.selectProgram(gl, 
										passType==2 ? "geometry_emissive" : "depth", 
												state));
								shader.drawMesh(gl, state);
							}
						}catch(Exception exn){
							exn.printStackTrace(System.out);
							throw new EngineException("Mesh render error " + mesh.resourcePath);
						}
					}
				}
				// Cull mode is reset after every mesh item, whether or not it drew.
				gl.setCullMode(0);
				break;
			}
			case 41:
			{
				ParticleEmitter emitter = (ParticleEmitter)item.source;
				FloatBuffer floatBufferB = pool.floatBuffer;
				SpriteImage spriteImage = (SpriteImage)item.payload;
				int length = item.intArg0;
				float weight = item.lodLevel;
				ParticleEmitter.ParticleEffect effect = emitter.effect;
				if(emitter.vertexBuffer == 0)
				{
					// Quad corners come from aligning a box of width velocityScale and height
					// dragFactor. y is negated, so bottom lies below top.
					float left = SpriteImage.alignOffsetX(effect.frameStride, effect.velocityScale);
					float top = -SpriteImage.alignOffsetY(effect.frameStride, effect.dragFactor);
					float right = effect.velocityScale + left;
					float bottom = top - effect.dragFactor;
					((Buffer) ParticleEmitter.scratchBuffer).clear();
					// two triangles per particle quad, each vertex tagged with its index and corner
					for (int i8 = 0; i8 < 66; i8++) {
						// Each vertex is 4 floats: index, corner, x, y. Quad i8 carries index
						// i8*3, and the 66 quads give 396 template vertices, read as one 4-float
						// attribute 0.
						float index = i8 * 3;
						ParticleEmitter.scratchBuffer.putFloat(index);
						ParticleEmitter.scratchBuffer.putFloat(0);
						ParticleEmitter.scratchBuffer.putFloat(left);
						ParticleEmitter.scratchBuffer.putFloat(top);
						ParticleEmitter.scratchBuffer.putFloat(index);
						ParticleEmitter.scratchBuffer.putFloat(1);
						ParticleEmitter.scratchBuffer.putFloat(left);
						ParticleEmitter.scratchBuffer.putFloat(bottom);
						ParticleEmitter.scratchBuffer.putFloat(index);
						ParticleEmitter.scratchBuffer.putFloat(2);
						ParticleEmitter.scratchBuffer.putFloat(right);
						ParticleEmitter.scratchBuffer.putFloat(bottom);
						ParticleEmitter.scratchBuffer.putFloat(index);
						ParticleEmitter.scratchBuffer.putFloat(0);
						ParticleEmitter.scratchBuffer.putFloat(left);
						ParticleEmitter.scratchBuffer.putFloat(top);
						ParticleEmitter.scratchBuffer.putFloat(index);
						ParticleEmitter.scratchBuffer.putFloat(2);
						ParticleEmitter.scratchBuffer.putFloat(right);
						ParticleEmitter.scratchBuffer.putFloat(bottom);
						ParticleEmitter.scratchBuffer.putFloat(index);
						ParticleEmitter.scratchBuffer.putFloat(3);
						ParticleEmitter.scratchBuffer.putFloat(right);
						ParticleEmitter.scratchBuffer.putFloat(top);
					}
					((Buffer) ParticleEmitter.scratchBuffer).flip();
					// The template is built only once per emitter, while vertexBuffer is 0.
					emitter.vertexBuffer = Toolkit.buildBuffer(gl, 34962, ParticleEmitter.scratchBuffer);
					if (AdaGL.UseVertexArray) {
						int[] names = new int[1];
						gl.genVertexArrays(1, names, 0);
						emitter.vertexArray = names[0];
						gl.bindVertexArray(emitter.vertexArray);
						gl.bindBuffer(34962, emitter.vertexBuffer);
						gl.enableVertexAttribArray(0);
						gl.vertexAttribPointer(0, 4, 5126, false, 0, 0);
						gl.bindVertexArray(0);
					}
					ShaderManager.currentShader.reset();
				}
				RenderState state = RenderState.getInstance();
				effect = emitter.effect;
				state.lifeTime = effect.baseLifeTime;
				state.depth = effect.localSpace;
				if (spriteImage.textureId == 0 && !spriteImage.outlineOnly) {
					spriteImage.loadTexture(gl);
				}
				state.textureIds[0] = spriteImage.textureId;
				state.offset = emitter.vertexBuffer;
				state.target = emitter.vertexArray;
				state.weight = weight;
				state.floatData = floatBufferB;
				state.stride = length;
				state.transform = emitter.transform;
				BaseShader shader = ShaderManager.currentShader;
				// Program index = (baseLifeTime nonzero ? 2 : 0) + (localSpace nonzero ? 1 : 0).
				// With both nonzero, particleProgramNames[3] is used.
				int args = state.lifeTime == 0 ? 0 : 2; 
				int i8 = state.depth == 0 ? 0 : 1; 
				shader.useProgram(gl, shader.selectBasicProgram(gl, BaseShader.particleProgramNames[args + i8], state));
				Matrix4 transform = state.transform;
				if (transform != null) {
					gl.setUniMat(1, transform);
				}
				shader.setFrameUniforms(gl, state);
				shader.applyMatrixUniforms(gl);
				shader.bindTextures(gl, state);
				// Without vertex arrays the buffer is bound with 4 components. With them, the
				// array is rebound only when the shader's cached vertexArray differs.
				if (!AdaGL.UseVertexArray) {
					shader.bindVertexBuffer(gl, state.offset, 4);
				} else {
					int vertexArray = state.target;
					if (shader.vertexArray != vertexArray) {
						gl.bindVertexArray(vertexArray);
						shader.vertexArray = vertexArray;
					}
				}
				FloatBuffer buffer2 = state.floatData;
				((Buffer) buffer2).position(state.stride);
				// The float data at item.intArg0 starts with a layer count; each layer is an instance
				// count n followed by n*3+8 vec4 uniforms. For example, n = 10 uploads 38 vec4s
				// (152 floats) and draws 60 vertices, i.e. 10 quads. The next layer's position is
				// computed before uniform4fv, so the walk does not depend on whether the upload
				// moves the buffer position.
				int layerCount = (int) buffer2.get();
				for (int i6 = 0; i6 < layerCount; i6++) {
					int animOffset = (int) buffer2.get();
					int i2 = animOffset * 3 + 8;
					int i7 = buffer2.position() + i2 * 4;
					gl.uniform4fv(shader.vec4ArrayLoc, i2, buffer2);
					gl.drawArrays(4, 0, animOffset * 6);
					((Buffer) buffer2).position(i7);
				}
				break;
			}
			case 42:
			{
				ByteBuffer byteBuffer2 = pool.byteBuffer;
				SpriteImage spriteImage = (SpriteImage)item.payload;
				int length = item.intArg0;
				boolean flipped = item.flag;
				// Slot 5 gets the shared post target only when flag is set. The same flag sets
				// ambient[1] to 0.5, which selects the "trail_t" program.
				RenderState state = RenderState.getInstance();
				if(flipped)
				{
					ImageSpace postTarget = CommandRecorder.postTarget;
					if(postTarget.framebuffer == 0){
						postTarget.allocate(gl);
					}
					state.textureIds[5] = postTarget.texture;
				}
				((Buffer) byteBuffer2).position(length);
				// The byte data at item.intArg0 is an int vertex count followed by that many 32-byte
				// vertices: a position vec4 at +0 and a coord vec4 at +16. The limit fences off
				// exactly those bytes, and the buffer is cleared after the draw so the next user
				// sees it whole.
				int count = byteBuffer2.getInt();
				((Buffer) byteBuffer2).limit(byteBuffer2.position() + count * 32);
				if (spriteImage.textureId == 0 && !spriteImage.outlineOnly) {
					spriteImage.loadTexture(gl);
				}
				state.textureIds[0] = spriteImage.textureId;
				state.byteData = byteBuffer2;
				state.level = count;
				state.ambient[0] = 0.1f;
				state.ambient[1] = flipped ? 0.5f : 0;
				BaseShader shaderA = ShaderManager.currentShader;
				// Identity model matrix, so trail vertices are drawn with the positions stored in
				// the byte data.
				gl.loadIdentity();
				shaderA.useProgram(gl, shaderA.selectBasicProgram(gl, state.ambient[1] > 0 ? "trail_t" : "trail", state));
				shaderA.setFrameUniforms(gl, state);
				shaderA.applyMatrixUniforms(gl);
				// The vertex array and array buffer are unbound, and the shader's cached buffer
				// ids zeroed, so the attribute pointers below read from byteData and later binds
				// are not skipped.
				if (AdaGL.UseVertexArray) {
					if (shaderA.vertexArray != 0) {
						gl.bindVertexArray(0);
						shaderA.vertexArray = 0;
					}
					if (shaderA.coordLoc >= 0) {
						gl.enableVertexAttribArray(shaderA.coordLoc);
					}
					gl.enableVertexAttribArray(shaderA.vertexLoc);
				}
				if (gl.hasArg(0)) {
					gl.setUniArg(0, state.ambient);
				}
				gl.bindBuffer(34962, 0);
				shaderA.vertexBuffer = 0;
				shaderA.coordBuffer = 0;
				shaderA.bindTextures(gl, state);
				if (shaderA.coordLoc >= 0) {
					// The coord pointer is taken from the buffer moved 16 bytes forward, and the
					// position is restored so the position attribute starts at +0. Both use a
					// 32-byte stride.
					int position = state.byteData.position();
					((Buffer) state.byteData).position(position + 16);
					gl.vertexAttribPointer(shaderA.coordLoc, 4, 5126, false, 32, state.byteData);
					((Buffer) state.byteData).position(position);
				}
				gl.vertexAttribPointer(shaderA.vertexLoc, 4, 5126, false, 32, state.byteData);
				gl.drawArrays(5, 0, state.level);
				if (AdaGL.UseVertexArray) {
					if (shaderA.coordLoc >= 0) {
						gl.disableVertexAttribArray(shaderA.coordLoc);
					}
				}
				((Buffer) byteBuffer2).clear();
				break;
			}
			case 51:
			{
				float posX = item.x;
				float posY = item.y;
				float sizeX = item.width;
				float sizeY = item.height;
				// A non-negative size defines the mask, draws the rect with batching off and
				// pushes (intArg1, intArg3). A negative width or height pops the top mask instead.
				if(sizeX >= 0 && sizeY >= 0)
				{
					gl.defineMask(item.intArg0, item.intArg1, item.intArg2);
					ShaderManager.batchMode = false;
					PrimitiveDrawer.drawRect(gl, posX, posY, sizeX, sizeY, 6);
					pushMask(gl, item.intArg1, item.intArg3);
				}
				else
				{
					popMask(gl);
				}
				break;
			}
			case 52:
				gl.defineMask(item.intArg0, item.intArg1, item.intArg2);
				break;
			case 53:
				pushMask(gl, item.intArg0, item.intArg1);
				break;
			case 54:
				popMask(gl);
				break;
			case 55:
				ShadowDrawer.drawShadow(gl, (SpriteImage)item.source, (float[])item.payload, item.intArg0);
				break;
			case 60:
				// Before the nested pass draws, masking is switched off when active. Afterwards
				// the mask, currentState and uniforms are restored, and lastColor is cleared so
				// the next item sends its color again.
				gl.setBlendMode(0);
				gl.checkStateApply();
				if(this.maskDepth >= 2){
					gl.disable(2960); //MASK
				}
				pool.drawPass(gl, (RenderNode)item.source, item.intArg0);
				applyMaskState(gl);
				ShaderManager.currentState = this;
				viewport.uploadUniforms();
				lastColor = null;
				break;
			case 61:
			{
				ImageSpace image = (ImageSpace)item.source;
				// scaleMode 2 removes the global offset from the view-model translation, and also
				// forces the scaled branch. Example: scaleX 2 with GsManager.scale 4 draws at 0.5.
				// flag flips Y in both branches.
				boolean cancelOffset = image.scaleMode == 2;
				if(cancelOffset && (GsManager.offsetX != 0 || GsManager.offsetY != 0)){
					Matrix4 matrix4 = gl.getViewModelMatrix();
					matrix4.m03 = matrix4.m03 - GsManager.offsetX;
					matrix4.m13 = matrix4.m13 - GsManager.offsetY;
					gl.setViewModelMatrix(matrix4);
				}
				gl.translate(item.x, item.y, 0);
				if(GsManager.resolution > 0 || image.scaleMode == 2)
				{
					float scaleX = image.scaleX / GsManager.scale;
					float scaleY = image.scaleY / GsManager.scale;
					scaleY = item.flag ? -scaleY : scaleY;
					gl.scale(scaleX, scaleY, 1);
				}else
				{
					gl.scale(1, item.flag ? -1 : 1, 1);
				}
				float offsetX = SpriteImage.alignOffsetX(item.intArg0, image.width);
				float offsetY = SpriteImage.alignOffsetY(item.intArg0, image.height);
				if(offsetX != 0 || offsetY != 0)
				{
					gl.translate(offsetX, -offsetY, 0);
				}
				image.drawQuad(gl, item.intArg1, item.intArg2, item.intArg3, item.intArg4);
				break;
			}
			case 62:
				if(this.maskDepth >= 2){
					gl.disable(2960); //MASK
				}	
				blitToScreen(gl, (ImageSpace)item.source);
				// The blit leaves its own projection set; the items after it need this pass's.
				gl.setProjectionMatrix(this.projectionMatrix);
				gl.setViewMatrix(this.viewMatrix);
				// pool.dirty is cleared after the screen blit.
				pool.dirty = false;
				applyMaskState(gl);
				break;
			case 63:
				if(this.maskDepth >= 2){
					gl.disable(2960); //MASK
				}
				blitTexture(gl, (ImageSpace)item.source, (ImageSpace)item.payload);
				applyMaskState(gl);
				break;
			default:
				break;
			}	
			// The pending flush runs after the first item whose renderFlags differ from the
			// previous item's, then lastTest tracks this item's flags.
			if(flushNeeded && lastTest != item.renderFlags){
				gl.flush();
				flushNeeded = false;
			}
			lastTest = item.renderFlags;
		}
	}
	
	/**
	 * Derives texelScale from r = far/near. Example: near 1 and far 100 give (-49.5, 50.5, -0.495,
	 * 0.505). A near of 0 gives an infinite r.
	 */
	public final void updateViewport(){
		float f1 = viewport.far / viewport.near;
		float f2 = (1.0f - f1)/2.0f;
		float f3 = (1.0f + f1)/2.0f;
		float f4=f2/viewport.far;
		float f5=f3/viewport.far;
		texelScale.set(f2, f3, f4, f5);
	}
	
	/**
	 * Planes come from row 3 of projection*view plus or minus rows 2, 0 and 1. Each is normalized,
	 * and the view matrix must be final before this runs.
	 */
	public final void updateFrustumPlanes(){
		combinedMatrix.fromMatrix(projectionMatrix);
		combinedMatrix.mul(viewMatrix);
		Matrix4 matrix = combinedMatrix;
		Frustum frustum = frustumPlanes;
		{
			frustum.planeNormals[0].x = (matrix.m30 + matrix.m20);
			frustum.planeNormals[0].y = (matrix.m31 + matrix.m21);
			frustum.planeNormals[0].z = (matrix.m32 + matrix.m22);
			frustum.planeDistances[0] = (matrix.m33 + matrix.m23);
			frustum.normalizePlane(0);
			
			frustum.planeNormals[1].x = (matrix.m30 - matrix.m20);
			frustum.planeNormals[1].y = (matrix.m31 - matrix.m21);
			frustum.planeNormals[1].z = (matrix.m32 - matrix.m22);
			frustum.planeDistances[1] = (matrix.m33 - matrix.m23);
			frustum.normalizePlane(1);
			
			frustum.planeNormals[2].x = (matrix.m30 + matrix.m00);
			frustum.planeNormals[2].y = (matrix.m31 + matrix.m01);
			frustum.planeNormals[2].z = (matrix.m32 + matrix.m02);
			frustum.planeDistances[2] = (matrix.m33 + matrix.m03);
			frustum.normalizePlane(2);
			
			frustum.planeNormals[3].x = (matrix.m30 - matrix.m00);
			frustum.planeNormals[3].y = (matrix.m31 - matrix.m01);
			frustum.planeNormals[3].z = (matrix.m32 - matrix.m02);
			frustum.planeDistances[3] = (matrix.m33 - matrix.m03);
			frustum.normalizePlane(3);
			
			frustum.planeNormals[4].x = (matrix.m30 - matrix.m10);
			frustum.planeNormals[4].y = (matrix.m31 - matrix.m11);
			frustum.planeNormals[4].z = (matrix.m32 - matrix.m12);
			frustum.planeDistances[4] = (matrix.m33 - matrix.m13);
			frustum.normalizePlane(4);
			
			frustum.planeNormals[5].x = (matrix.m30 + matrix.m10);
			frustum.planeNormals[5].y = (matrix.m31 + matrix.m11);
			frustum.planeNormals[5].z = (matrix.m32 + matrix.m12);
			frustum.planeDistances[5] = (matrix.m33 + matrix.m13);
			frustum.normalizePlane(5);
		}
	}
	
	/**
	 * Does nothing when quality is below 1. It draws the texture stretched over the full screen
	 * with Y flipped into framebuffer 0, then restores the previous framebuffer and viewport.
	 */
	public static void blitToScreen(AdaGL gl, ImageSpace texture){
		if(GsManager.quality < 1)
			return;
		int prevFbo = gl.bindFramebuffer(36160, 0);
		int w = ScriptVars.screenWidth;
		int h = ScriptVars.screenHeight;
		gl.pushViewPort(0,0,w,h);
		gl.useOrthoProjection(1,-1);
		gl.setBlendMode(1);
		gl.setTestMode(0);
		float scaleX = (float)w / texture.width;
		float scaleY = (float)h / texture.height;
		gl.scale(scaleX, -scaleY, 1);
		texture.drawQuad(gl, 0, 0, -1, -1);
		gl.popViewPort();
		gl.bindFramebuffer(36160, prevFbo);
	}
	
	/**
	 * Does nothing when the target has no memory. Format 2 clears with its own mask and skips
	 * clearColor, while other formats clear to transparent black. The source is then scaled to the
	 * target size with Y flipped.
	 */
	public static void blitTexture(AdaGL gl, ImageSpace source, ImageSpace target){
		if(target.memoryBytes == 0) return;
		target.begin(gl);
		int bufferBit;
		if(target.format == 2){
			bufferBit = 256;
		}else{
			gl.clearColor(0,0,0,0);
			bufferBit = 16384;
		}
		gl.clear(bufferBit);
		gl.useOrthoProjection(1,-1);
		gl.setBlendMode(0);
		gl.setTestMode(0);
		float scaleX = (float)target.width / source.width;
		float scaleY = (float)target.height / source.height;
		gl.scale(scaleX, -scaleY, 1);
		source.drawQuad(gl, 0, 0, -1, -1);
		target.end(gl);
	}
	
	/**
	 * Builds matrices at the size in GsManager.viewport. When camera.fov is 0, the view shifts
	 * down by half of GsManager.offsetY and scales by GsManager.scale about the camera's x and y.
	 * With scale 2 and pos (100, 50), that point stays fixed. Frustum, texelScale and inverse
	 * follow the final view.
	 */
	public void setViewport(Camera camera){
		int[] view = GsManager.viewport;
		camera.buildMatrices(this.projectionMatrix, this.viewMatrix, view[2], view[3]);
		this.viewport.copyFrom(camera);
		if(camera.fov == 0)
		{
			Camera cam = this.viewport;
			Vector3 pos = cam.position;
			float f = GsManager.offsetY;
			if(f != 0){
				this.viewMatrix.translate(0, -f/2, 0);
			}
			this.viewMatrix.translate(pos.x, pos.y, 0);
			f = GsManager.scale;
			this.viewMatrix.scale(f, f, f);
			this.viewMatrix.translate(-pos.x, -pos.y, 0);
		}
		updateFrustumPlanes();
		updateViewport();
		this.viewMatrix.invert(this.inverseViewMatrix);
		this.cachedViewMatrix.fromMatrix(this.viewMatrix);
		this.dirty = true;
		this.sortByMask = false;
	}
	
	/**
	 * Same as setViewport but with an explicit size and without the fov-0 offset and zoom.
	 */
	public void setViewportSize(Camera matrices, int w, int h){
		this.viewport.copyFrom(matrices);
		this.viewport.buildMatrices(this.projectionMatrix, this.viewMatrix, w, h);
		updateFrustumPlanes();
		updateViewport();
		this.viewMatrix.invert(this.inverseViewMatrix);
		this.cachedViewMatrix.fromMatrix(this.viewMatrix);
		this.dirty = true;
		this.sortByMask = false;
	}
	
	/**
	 * Drops the top pair if one exists, then restarts masking with the new top pair or stops it.
	 * Example: maskDepth 4 falls to 2 and reapplies maskStack[0], maskStack[1]. Popping an empty
	 * stack only stops masking.
	 */
	public final void popMask(AdaGL gl){
		int depth = this.maskDepth;
		if(depth >= 2)
		{
			this.maskDepth = depth-2;
		}
		depth = this.maskDepth;
		if(depth >= 2)
		{
			int[] data = this.maskStack;
			int start = data[depth-2];
			int size = data[depth-1];
			gl.startMask(start,size);
		}else{
			gl.stopMask();
		}
	}
	
	/**
	 * Each push consumes two ints of maskStack, and the new region is applied at once.
	 */
	public final void pushMask(AdaGL gl, int start, int size){
		this.maskStack[this.maskDepth++] = start;
		this.maskStack[this.maskDepth++] = size;
		gl.startMask(start, size);
	}
	
	/**
	 * Re-enables and reapplies the top mask after a nested pass or blit. With an empty stack it
	 * changes nothing.
	 */
	public final void applyMaskState(AdaGL gl){
		if(this.maskDepth >= 2){
			gl.enable(2960); //MASK
			int[] data = this.maskStack;
			int depth = this.maskDepth;
			gl.startMask(data[depth-2], data[depth-1]);
		}	
	}
	
	/**
	 * Linked parent and child nodes are sorted first, then unlinked. The whole children list is
	 * sorted with maskComparator when sortByMask is set, else with opaqueComparator.
	 */
	public void sortChildren(){
		if(this.parent != null){
			this.parent.sortChildren();
			this.parent = null;
		}
		if(this.child != null){
			this.child.sortChildren();
			this.child = null;
		}
		ObjVector vecA, vecB;
		if(this.sortByMask){
			vecA = this.children;
			vecB = this.children;
			vecA.mergeSort(0, vecB.size(), maskComparator);
		}else{
			vecA = this.children;
			vecB = this.children;
			vecA.mergeSort(0, vecB.size(), opaqueComparator);
		}
	}
}
