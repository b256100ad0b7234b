/*
 * Turns a TrueType font into drawable text for GL. The constructor reads per-glyph metrics from
 * the "font<id>.def" asset and loads the typeface from "font<id>.bin". drawChar draws glyphs on
 * demand into fixed-size cells of one alpha texture atlas, using an LRU list and a free-slot
 * stack, and appends each glyph's quad to the shared vertexBuffer. buildDrawData turns a whole
 * string into a GL buffer and caches it in drawDataMap. When atlas cells are evicted or the cache
 * budget is exceeded, dirty is set, and checkStrMap then deletes every cached string buffer. The
 * static buffers are shared by all instances.
 */
package adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * TTF字体：把字符绘制到纹理图集中，并生成字符串的顶点数据
 */
public final class AdaTTF {
	/**
	 * Holds one cell's alpha bytes (cellStride*cellSize), e.g. 64*64 = 4096 for fontSize 56.
	 */
	public static ByteBuffer pixelBuffer = ByteBuffer.allocate(4096); // 对应Bitmap的数据缓冲区
	public static int rowPixels[] = new int[64];
	public static ByteBuffer vertexBuffer;
	static {
		// Each glyph writes 6 vertices of 4 floats (x, y, u, v), i.e. 96 bytes, so this buffer
		// fits 512 glyphs per string; native order is needed for the GL upload.
		vertexBuffer = ByteBuffer.allocateDirect(4096 * 12);
		vertexBuffer.order(ByteOrder.nativeOrder());
	}

	public class Data {
		public int character; // 当前显示的字符（优化零宽度部件用）
		public float tw, th; // 字符在纹理图集中占用的空间
		public float cw; // 当前字符实际的宽度
		public float dw, dh; // 字符的外接矩形
		public float by; // 字符顶部到基线的距离
		public float dx; // 左侧留白空间

		/**
		 * Reads five floats in the order cw, dw, dh, by, dx as fractions of the font size and
		 * converts them to pixels. Example: dw 0.5 at size 32 gives ceil(16)+8 = 24 pixels, so tw
		 * = 24/texWidth.
		 */
		public Data(DataInputStream dis, int font_size, float ttf_width, float ttf_height) throws IOException {
			cw = dis.readFloat();
			dw = dis.readFloat();
			dh = dis.readFloat();
			by = dis.readFloat();
			dx = dis.readFloat();
			// The +8 matches the 4-pixel border drawChar leaves on each side of a glyph inside its
			// cell.
			dw = (float) Math.ceil(dw * font_size) + 8;
			dh = (float) Math.ceil(dh * font_size) + 8;
			tw = dw / ttf_width;
			th = dh / ttf_height;
			dx = (float) Math.floor(dx * font_size);
			by = (float) Math.ceil(by * font_size);
			cw *= font_size;
		}
	}
	public Data[] glyphData; // 字符数据
	/**
	 * findData adds 1 to the computed index because glyphData[0] is the fallback glyph.
	 */
	public int charRanges[]; // 字符的[startCharacter, endCharacter, indexShift]
	public float charScale, altSpacing, spaceWidth;

	/**
	 * Hash and equality use only the code point. The shared keyCache is reused for lookups, while
	 * stored keys are always fresh instances, because keyCache is changed on every lookup.
	 */
	public class CharKey {
		public int ch; // 字符的码点

		public int hashCode() {
			return ch;
		}

		public boolean equals(Object obj) {
			return obj instanceof CharKey && ch == ((CharKey) obj).ch;
		}

		public CharKey setKey(int character) { // 生成Key
			ch = character;
			return this;
		}

		public CharKey() {
		}

		public CharKey(int character) {
			ch = character;
		}
	}
	/**
	 * Keys are Strings (getDrawData(String)) or CharKeys (getDrawData(int)).
	 */
	public HashMap<Object, int[]> drawDataMap; // 字符串标识符 -> (textureId, bufferId, indexCount, width, height, vaoId)
	public HashMap<CharKey, Node> nodeMap; // 当前纹理中已有的字符节点
	/**
	 * usedCount totals the quads of all cached strings; reaching maxUsed marks the cache dirty.
	 */
	public int maxUsed, usedCount;
	public CharKey keyCache = new CharKey();

	public Bitmap bitmap; // 一个字形的Bitmap对象
	public Canvas canvas; // Bitmap上的画布
	public Paint paint; // 用于画字符
	public char singleChar[] = new char[1]; // 用于画单字符的缓存
	public boolean dirty;

	public char nextChar; // 下一个字符（优化零宽度部件用）
	public Data lastData; // 最后一个字符的参数（优化零宽度部件用）

	public int textureId, texWidth, texHeight, cellSize; // 纹理ID，纹理尺寸
	public float texCoords[]; // 每个空格在纹理中的(u,v)坐标
	/**
	 * freeSlots is a stack filled in descending order, so the first pop yields cell 0. freeCount +
	 * nodeMap.size() always equals cellCount.
	 */
	public int cellStride, cellCount, freeSlots[], freeCount; // 每个空格的宽度、空格数、空闲空格索引、空闲的空格数
	/**
	 * cellPixels stays all zero and is used to clear the bitmap to transparent before each glyph
	 * is drawn.
	 */
	public static int cellPixels[] = new int[4096] /*最大空格尺寸*/, tmpIds[] = new int[1];

	/**
	 * 链表节点
	 */
	public class Node {
		/**
		 * Doubly linked LRU list: head is the most recently used glyph, tail the least; id is the
		 * atlas cell index.
		 */
		public Node last, next;
		public int ch, id;

		public Node(int character, int index) {
			ch = character;
			id = index;
		}

		public boolean equals(Object obj) {
			return ch == ((Node) obj).ch;
		}
	}
	public Node head, tail;

	/**
	 * 计算缩放系数（数字和码点大于0x3000的字符不缩放）
	 * @param cptr 要绘制的字符的码点
	 * @return Float 缩放系数
	 */
	public final float scaleOf(int cptr) {
		// Example: 'A' (65) gets charScale, while '5' (53) and 0x4E00 get 1.
		if (cptr > 0x3000 || (cptr <= 57 && cptr >= 48))
			return 1.f;
		return charScale;
	}

	/**
	 * 指定一个字符的码点，返回其所对应的Data对象
	 * @param codePoint 要绘制的字符的码点
	 * @return Data 对应的数据
	 */
	public final Data findData(int codePoint) {
		// Linear scan over the triples. With charRanges {32,127,0}, code point 65 maps to
		// glyphData[0+65-32+1] = glyphData[34].
		int i = 0;
		while (i < charRanges.length) {
			int start = charRanges[i + 0], end = charRanges[i + 1];
			if (codePoint >= start && codePoint < end) // 码点落在某个范围内
				return glyphData[charRanges[i + 2] + codePoint - start + 1];
			i += 3;
		}
		return glyphData[0]; // 返回'\0'
	}

	/**
	 * 初始化一个TTF字体对象
	 * @param fntId Asset文件中的字体ID
	 * @param fontSize 字体大小
	 * @param texWidth 字体纹理宽度
	 * @param texHeight 字体纹理高度
	 * @param maxCount 最大记忆字符数
	 * @param spaceWidth 横排时字符间的间距
	 * @param altSpacing 竖排时字符间的间距
	 * @param charScale 非数字、非全角字符的缩放系数
	 */
	public AdaTTF(int fntId, int fontSize, int texWidth, int texHeight, int maxCount, float spaceWidth, float altSpacing, float charScale) {
		Typeface fontTypeface = Typeface.createFromAsset(AdaIO.getContext().getAssets(), "font" + fntId + ".bin");
		try {
			DataInputStream dis = new DataInputStream(AdaIO.getContext().getAssets().open("font" + fntId + ".def"));
			// The .def layout is an int count followed by that many range ints, then an int count
			// followed by that many five-float Data records.
			charRanges = new int[dis.readInt()];
			for (int i = 0; i < charRanges.length; i++)
				charRanges[i] = dis.readInt();
			glyphData = new Data[dis.readInt()];
			for (int i = 0; i < glyphData.length; i++) {
				glyphData[i] = new Data(dis, fontSize, texWidth, texHeight);
			}
			dis.close();
			// Overrides the space advance to a quarter of the font size, e.g. 8 at size 32.
			findData(32).cw = fontSize * .25f;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Don't load font " + fntId);
		}
		// Adds a 4-pixel border on each side of a cell.
		cellSize = fontSize + 8;
		this.texWidth = texWidth;
		this.texHeight = texHeight;
		// Rounds the row width up to a multiple of 4 (e.g. 30 becomes 32), so each
		// one-byte-per-pixel row fits GL's default unpack alignment of 4.
		cellStride = (int) (4. * Math.ceil(cellSize / 4.));
		// Example: a 1024x1024 atlas with 64-pixel cells holds 16*16 = 256 cells.
		cellCount = (texWidth / cellStride) * (texHeight / cellSize);
		bitmap = Bitmap.createBitmap(cellStride, cellSize, Bitmap.Config.ARGB_4444);
		canvas = new Canvas(bitmap);
		paint = new Paint();
		paint.setTypeface(fontTypeface);
		paint.setTextSize(fontSize);
		paint.setAntiAlias(true);
		nodeMap = new HashMap<CharKey, Node>(4096);
		drawDataMap = new HashMap<Object, int[]>(8192);
		freeSlots = new int[cellCount];
		for (int i = 0; i < cellCount; i++)
			freeSlots[i] = cellCount - i - 1;
		freeCount = cellCount;
		this.charScale = charScale;
		this.spaceWidth = spaceWidth;
		this.altSpacing = altSpacing;
		this.maxUsed = maxCount;
	}

	/**
	 * 清空纹理空间和字符区域缓存
	 * @param gl 渲染引擎接口
	 */
	public void clearTexture(AdaGL gl) {
		if (textureId != 0) {
			tmpIds[0] = textureId;
			gl.deleteTextures(1, tmpIds, 0);
			textureId = 0;
		}
		nodeMap.clear();
		head = tail = null;
		for (int i = 0; i < cellCount; i++)
			freeSlots[i] = cellCount - i - 1;
		freeCount = cellCount;
		// Cached strings point at the deleted texture, so dirty forces checkStrMap to drop them
		// all.
		dirty = true;
		checkStrMap(gl);
	}

	/**
	 * 在纹理中绘制一个字符的水平字符，并记录其信息到字符区域缓存中
	 * @param character 要绘制的字符
	 * @param startX 字符的起始X坐标
	 * @param flip 是否竖排字符
	 * @param lineWidth 下划线的长度（非0时表示绘制下划线）
	 * @return Float 字符的宽度加上字符之间的间距
	 */
	public final float drawChar(AdaGL gl, int character, float startX, boolean flip, float lineWidth) {
		// The atlas is created lazily on the first glyph, so a GL context must be current at that
		// point. allocateDirect zero-fills, so the atlas starts fully transparent.
		if (textureId == 0) {
			gl.genTextures(1, tmpIds, 0);
			// GL_TEXTURE_2D, GL_TEXTURE_WRAP_S/T = GL_CLAMP_TO_EDGE, GL_TEXTURE_MIN/MAG_FILTER = GL_LINEAR
			int tmpId = gl.bindTexture(3553, tmpIds[0]);
			gl.texParameterf(3553, 10242, 33071.0F);
			gl.texParameterf(3553, 10243, 33071.0F);
			gl.texParameterf(3553, 10241, 9729.0F);
			gl.texParameterf(3553, 10240, 9729.0F);
			ByteBuffer buffer = ByteBuffer.allocateDirect(texWidth * texHeight);
			buffer.order(ByteOrder.nativeOrder());
			// GL_ALPHA, GL_UNSIGNED_BYTE
			gl.texImage2D(3553, 0, 6406, texWidth, texHeight, 0, 6406, 5121, buffer);
			gl.bindTexture(3553, tmpId);
			textureId = tmpIds[0];

			// Cell i sits at column i % xCount and row i / xCount. Example: i=17, xCount=16 gives
			// u=64/1024 and v=64/1024 for 64-pixel cells.
			int xCount = texWidth / cellStride;
			texCoords = new float[cellCount * 2];
			for (int i = 0, p = 0; i < cellCount; i++) {
				texCoords[p++] = (i % xCount * cellStride) / (float) texWidth;
				texCoords[p++] = (i / xCount * cellSize) / (float) texHeight;
			}
		}
		Node key = nodeMap.get(keyCache.setKey(character));
		// 如果找到字符，按LRU准则提升它在链表位置
		if (key != null) {
			// Cache hit: the node is unlinked and moved to head, with tail moving back when the
			// node was the tail.
			if (key != head) {
				if (key != tail) {
					key.last.next = key.next;
					key.next.last = key.last;
				} else {
					tail = tail.last;
					tail.next = null;
				}
				key.last = null;
				key.next = head;
				head.last = key;
				head = key;
			}
		}
		// 没找到字符，把该字符创建到纹理和链表中
		else {
			// 如果缓存的字符数量达到上限，就删除最长时间未访问的字符
			if (nodeMap.size() == cellCount) {
				// When the atlas is full, nodes are evicted from the tail until at most three
				// quarters remain (256 cells become 192), and their cells are pushed back onto
				// freeSlots.
				while (nodeMap.size() > cellCount - (cellCount >> 2)) { // 保证删除至少25%空间空出来
					Node lastTail = tail;
					if (lastTail != head) {
						tail = tail.last;
						tail.next = null;
					} else {
						head = tail = null;
					}
					nodeMap.remove(keyCache.setKey(lastTail.ch));
					freeSlots[freeCount++] = lastTail.id;
				}
				// Evicted cells will be reused by new glyphs while cached string buffers still
				// point at them, so those buffers must be rebuilt.
				dirty = true;
			}
			// A free slot always exists here, because eviction runs whenever the map is full.
			key = new Node(character, freeSlots[--freeCount]);
			if (head != null) {
				key.next = head;
				head.last = key;
				head = key;
			} else {
				head = tail = key;
			}
			nodeMap.put(new CharKey(key.ch), key);

			bitmap.setPixels(cellPixels, 0, cellStride, 0, 0, cellStride, cellSize);
			singleChar[0] = (char) character;
			Data data = findData(character);
			// The glyph origin is shifted by the 4-pixel border, and its baseline sits 4+by from
			// the top. Example: dx 2, by 20 gives (2, 24).
			float drawX = 4 - data.dx, drawY = 4 + data.by;
			// Three passes draw a black 5-pixel outline, a black fill and a white fill on top,
			// giving a white glyph with a black edge.
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(5.f);
			canvas.drawText(singleChar, 0, 1, drawX, drawY, paint);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(singleChar, 0, 1, drawX, drawY, paint);
			paint.setColor(Color.WHITE);
			canvas.drawText(singleChar, 0, 1, drawX, drawY, paint);

			((Buffer) pixelBuffer).clear();
			// Packs each pixel into one alpha byte. A pixel that is not fully opaque maps to
			// alpha/2 (0..127); an opaque one maps to 128 + red/2, so opaque black becomes 128 and
			// opaque white 255.
			for (int i = 0; i < cellSize; i++) {
				bitmap.getPixels(rowPixels, 0, cellStride, 0, i, cellStride, 1);
				for (int j = 0; j < cellStride; j++) {
					int pixel = rowPixels[j], R = pixel & 255, W = pixel >>> 24;
					if (W < 255)
						pixelBuffer.put((byte) (W / 2));
					else
						pixelBuffer.put((byte) (R / 2 + 128));
				}
			}
			((Buffer) pixelBuffer).flip();

			int xCount = texWidth / cellStride, idx = key.id;
			int tmpId = gl.bindTexture(3553, textureId);
			gl.texSubImage2D(3553, 0, (idx % xCount) * cellStride, (idx / xCount) * cellSize, cellStride, cellSize, 6406, 5121, pixelBuffer);
			if (tmpId != textureId)
				gl.bindTexture(3553, tmpId);
		}

		// 生成该字符的顶点数据
		int idx = key.id;
		float scale = scaleOf(character);
		boolean rotate = flip && character > 255; // 竖排时只旋转码点大于255的字符
		Data data = findData(character);
		// startY holds the quad's left x and endU its right x. startV is the top y, measured
		// against glyphData[0].by so that all glyphs share one baseline; e.g. by 24 and 20 give
		// startV 0.
		float startY = startX + data.dx - 4;
		float startV = glyphData[0].by - data.by - 4;
		float endU = startY + data.dw * scale;
		float endV = startV + data.dh;
		// 零宽度部件优化
		if (data.cw == 0.f && (lastData != null && lastData.cw == 0.f || nextChar == 'ำ')) {
			if (nextChar == 'ำ' || lastData.character < 0xe38 || lastData.character > 0xe3a) {
				float yOffset = data.by - data.dh;
				startV -= yOffset;
				endV -= yOffset;
			}
		}
		lastData = data;
		// The character field is stored on the shared Data of that glyph, not on a per-use copy.
		lastData.character = character;

		float startU = texCoords[idx * 2 + 0];
		float startVt = texCoords[idx * 2 + 1];
		float endUt = texCoords[idx * 2 + 0] + data.tw;
		float endVt = texCoords[idx * 2 + 1] + data.th;
		// Underline mode trims a third of the glyph's width from each side of the texture
		// rectangle, stretches the middle of '_' to lineWidth and moves the quad down 6 pixels.
		if (lineWidth != 0.f) {
			float offset = data.tw / 3;
			startU += offset;
			endUt -= offset;
			startY += 4;
			startV += 6;
			endU = lineWidth + 4;
			endV += 6;
		}

		// Two triangles (top-left, bottom-left, bottom-right) and (top-left, bottom-right,
		// top-right). With rotate, each texture corner moves to the next position corner, so the
		// texture's top-left lands at the quad's bottom-left.
		vertexBuffer.putFloat(startY);
		vertexBuffer.putFloat(rotate ? endV : startV);
		vertexBuffer.putFloat(startU);
		vertexBuffer.putFloat(startVt);
		vertexBuffer.putFloat(rotate ? endU : startY);
		vertexBuffer.putFloat(endV);
		vertexBuffer.putFloat(startU);
		vertexBuffer.putFloat(endVt);
		vertexBuffer.putFloat(endU);
		vertexBuffer.putFloat(rotate ? startV : endV);
		vertexBuffer.putFloat(endUt);
		vertexBuffer.putFloat(endVt);

		vertexBuffer.putFloat(startY);
		vertexBuffer.putFloat(rotate ? endV : startV);
		vertexBuffer.putFloat(startU);
		vertexBuffer.putFloat(startVt);
		vertexBuffer.putFloat(endU);
		vertexBuffer.putFloat(rotate ? startV : endV);
		vertexBuffer.putFloat(endUt);
		vertexBuffer.putFloat(endVt);
		vertexBuffer.putFloat(rotate ? startY : endU);
		vertexBuffer.putFloat(startV);
		vertexBuffer.putFloat(endUt);
		vertexBuffer.putFloat(startVt);
		// Example: cw 20, scale 0.8 and spaceWidth 2 give an advance of 18.
		return (rotate ? altSpacing : spaceWidth) + data.cw * scale;
	}

	/**
	 * 生成字符串的顶点数据
	 * @param str 字符串
	 * @param md 字符串的标识符
	 * @return int[] 顶点数据（bindId, bufferId, IndexCount, Width, Height, vaoId）
	 */
	public final int[] buildDrawData(AdaGL gl, String str, Object md) {
		// A leading '@' means vertical text and '#' means underlined text, and the prefix is not
		// drawn; str must be non-empty or charAt(0) throws.
		boolean flip = (str.charAt(0) == '@'), underline = (str.charAt(0) == '#');
		int i, strLen = str.length(), pBuf = 0;
		float startX = 0, space = (cellSize - 8) * 0.25f * charScale;

		((Buffer) vertexBuffer).clear();
		for (i = flip || underline ? 1 : 0; i < strLen; i++) {
			// Gives drawChar a one-character lookahead for the zero-width handling.
			if (i < strLen - 1)
				nextChar = str.charAt(i + 1);
			char character = str.charAt(i);
			if (character == ' ') {
				startX += space;
				// pBuf counts characters that produce no quad (spaces and control characters).
				pBuf++;
			} else if (character >= ' ')
				startX += drawChar(gl, character, startX, flip, 0);
			else
				pBuf++;
		}
		if (underline) {
			// The underline spans the full advance and adds one quad, which pBuf-- compensates
			// for.
			drawChar(gl, '_', 0, false, startX);
			pBuf--;
		}
		((Buffer) vertexBuffer).flip();

		// Number of quads. Example: "#ab c" has strLen 5, pBuf 1+(-1) = 0 and prefix 1, giving 4
		// quads (a, b, c and the underline) and 24 vertices in data[2].
		int indices = strLen - (pBuf + (flip || underline ? 1 : 0));
		int data[] = new int[6];
		data[0] = textureId;
		data[2] = indices * 6;
		// Example: a width of 123.456 is stored as 12345.
		data[3] = (int) (startX * 100); // 保留两位小数
		data[4] = cellSize - 8;
		data[5] = 0;
		ByteBuffer buffer = vertexBuffer;
		gl.genBuffers(1, tmpIds, 0);
		// GL_ARRAY_BUFFER, GL_STATIC_DRAW
		gl.bindBuffer(34962, tmpIds[0]);
		// Uploads only the bytes written, since flip set the limit to the write position.
		gl.bufferData(34962, buffer.limit(), buffer, 35044);
		data[1] = tmpIds[0];
		// The new entry is still cached and returned, but the next checkStrMap will flush the
		// whole cache.
		if (usedCount >= maxUsed)
			dirty = true;
		drawDataMap.put(md, data);

		usedCount += indices;
		return data;
	}

	/**
	 * 给定字符串，返回绘制它所对应的绘制数据
	 * @param str 字符串
	 * @param gl 渲染引擎接口
	 * @return int[] 字符串的绘制信息
	 */
	public int[] getDrawData(AdaGL gl, String str) {
		// 查找字符串在缓存中是否存在
		int data[] = drawDataMap.get(str);
		if (data == null) { // 字符串绘制信息不在缓存中
			data = buildDrawData(gl, str, str);
		}
		return data;
	}

	/**
	 * 同getDrawData(AdaGL, String)，只不过参数是一个整数（绘制其数字文本）
	 */
	public int[] getDrawData(AdaGL gl, int character) {
		// Example: 42 is drawn from "42". The lookup uses keyCache, while the stored key is a new
		// CharKey.
		int data[] = drawDataMap.get(keyCache.setKey(character));
		if (data == null) { // 字符串绘制信息不在缓存中
			data = buildDrawData(gl, String.valueOf(character), new CharKey(character));
		}
		return data;
	}

	/**
	 * 检查字符串绘制缓存，如果有变化就清空
	 * @param gl 渲染引擎接口
	 */
	public void checkStrMap(AdaGL gl) {
		if (!dirty)
			return;

		usedCount = 0;
		dirty = false;
		for (int ids[] : drawDataMap.values()) {
			// Each entry's vertex array id sits at offset 5 and its buffer id at offset 1; the
			// atlas texture is shared and stays.
			gl.deleteVertexArrays(1, ids, 5);
			gl.deleteBuffers(1, ids, 1);
		}
		drawDataMap.clear();
	}

	/**
	 * 获取指定字符的实际宽度
	 * @param character 字符
	 * @return Float 宽度
	 */
	public float charWidth(int character) {
		// Code points up to 32 take no space except the space character, which uses the same
		// quarter-size width as buildDrawData.
		if (character <= 32)
			return character == 32 ? (cellSize - 8) * .25f * charScale : 0; // 返回'\0'
		Data data = findData(character);
		return data.cw * scaleOf(character);
	}
	
	/**
	 * 销毁TTF
	 */
	public void destroy() {
		// GL objects are freed separately through clearTexture and checkStrMap.
		bitmap.recycle();
	}
}
