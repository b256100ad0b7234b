/*
 * Loads sprite sheets from resources. The one-argument constructor parses the header and geometry
 * tables, estimates memory and records where the gzip texture starts; the texture upload and
 * vertex buffer are built later by loadTexture and buildVertexBuffer, on paint or first draw.
 * acquire is the entry point through ImageCache: it reuses a cached sprite by name or creates one,
 * reserves its memory, and stamps lastUsed so that isDiscardable protects sprites used in the
 * current generation. draw renders one frame quad, while drawGroup walks part records and recurses
 * into nested groups. The static buffers are shared by every instance.
 */
package engine;

import adapter.AdaGL;
import adapter.AdaIO;

import common.MemoryG;
import common.RenderState;
import common.Renderable;
import common.Toolkit;
import common.UniformSet;

import core.ObjQueue;

import shader.BaseShader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

/**
 * A sprite sheet with its frames and grouped frame parts.
 * File format:
 * <pre>
 * 17 byte header<br>
 * 1 byte compressed state<br>
 * 1 byte mipmap state<br>
 * 1 byte clamped state<br>
 * 1 byte transparent state<br>
 * 2 byte vertex count<br>
 * 2 byte frame count<br>
 * 2 byte part count<br>
 * .. float[6] list as vertices<br>
 * .. float[6] list as frames<br>
 * .. float[7] list as parts of grouped frames<br>
 * 4 byte texture width<br>
 * 4 byte texture height<br>
 * 4 byte texture length<br>
 * .. gzip texture buffer<br>
 * </pre>
 */
public final
class SpriteImage implements MemoryG, Renderable {
    //Static
    public static ByteBuffer vertexBuffer;
    /**
     * Staging area of 16 KB for gunzipped texture bytes before they are copied into
     * ImageCache.videoBuffer.
     */
    public static byte[] decodeBuffer;
    /**
     * Scratch array for names returned by genTextures and genVertexArrays; only index 0 is read
     * back.
     */
    public static int[] glNames;
    /** [0] size layout of compressed blocks, [1] format with alpha, [2] format without alpha */
    public static int[] formatIds;
    /**
     * preload appends here and clearQueue empties it; both lock on the queue itself.
     */
    public static ObjQueue loadQueue;

    //Fields
    public String resourceName;
    /**
     * memorySize counts the float tables at 4 bytes per float and is what GsMMC is charged;
     * memoryBytes is the video-memory estimate returned by getMemory; dataOffset is the file
     * position of the texture length field.
     */
    public int memorySize, width, height, dataOffset, memoryBytes, lastUsed;
    /**
     * Zero means not yet created; render, paint and draw test textureId and vertexBufferId to
     * decide what to build.
     */
    public int textureId, vertexBufferId, vertexArrayId;
    /**
     * In the full form, vertices and frames hold six floats per frame and parts holds seven per
     * record; frames[i*6] is a float index into parts and frames[i*6+5] is a part count.
     */
    public float[] vertices, frames, parts;
    public boolean compressed, mipmapped, clamped, hasAlpha, outlineOnly;

    /**
     * Codes 1, 8 and 5 centre on the width and codes 2, 3 and 4 shift by the whole width. Example:
     * a = 4, w = 10 gives -10, and alignOffsetY also shifts by the full height.
     */
    public static
    float alignOffsetX(final int a, final float w) {
        if (a == 1 || a == 8 || a == 5)
            return -w / 2;
        if (a == 2 || a == 3 || a == 4)
            return -w;
        return 0;
    }

    public static
    float alignOffsetY(final int a, final float h) {
        if (a == 7 || a == 8 || a == 3)
            return -h / 2;
        if (a == 6 || a == 5 || a == 4)
            return -h;
        return 0;
    }

    public static
    void clearQueue() {
        synchronized (loadQueue) {
            loadQueue.clear();
        }
    }

    public static
    void preload(final String name) {
        SpriteImage image = new SpriteImage(name);
        synchronized (loadQueue) {
            loadQueue.appendLast(image);
        }
    }

    /**
     * formatIds[0] picks computeTextureMemory's block formula, 0 for ETC2 and 1 for ASTC. Set it
     * before compressed sprites are constructed, since the constructor sizes their texture through
     * it.
     */
    public static
    void setCompressionFormat(final String flag) {
        if (flag.equals("astc")) {
            formatIds[1] = 37808; // GL_COMPRESSED_RGBA_ASTC_4x4_KHR
            formatIds[2] = 37810; // GL_COMPRESSED_RGBA_ASTC_5x5_KHR
            formatIds[0] = 1;
        } else {
            formatIds[1] = 37496; // GL_COMPRESSED_RGBA8_ETC2_EAC
            formatIds[2] = 37492; // GL_COMPRESSED_RGB8_ETC2
            formatIds[0] = 0;
        }
    }

    public static
    void release(final String imageName) {
        ImageCache.evict(imageName);
    }

    /**
     * The full form reads slot 4 of a six-float frame record; the outline form reads slot 1 of a
     * two-float record.
     */
    public
    float getFrameX(final int frame) {
        if (!outlineOnly)
            return frames[frame * 6 + 4];
        return frames[frame * 2 + 1];
    }

    @Override
    public
    int render(final AdaGL gl) {
        // Outline-only sprites never get a texture, so render returns 0 for them.
        if (textureId == 0 && !outlineOnly)
            loadTexture(gl);
        return textureId;
    }

    public
    void drawAt(final int offset, final float x, final float y) {
        // The matrix push and translate are skipped for a draw at the origin.
        boolean p = (x != 0 || y != 0);
        if (p) {
            CommandRecorder.pushMatrix();
            CommandRecorder.translateTransform(x, y, 0);
        }
        CommandRecorder.drawMesh(this, offset);
        if (p)
            CommandRecorder.popMatrix();
    }

    public
    void getCoords(final int frame, final float[] coords)
    {
        // The full form copies the six stored floats. The outline form turns a pixel rectangle
        // into normalised coordinates: with width and height 256 and m=64, n=0, w=32, h=16, the
        // coords are 0.25, 0, 0.375, 0.0625, 32, 16.
        if (!outlineOnly) {
            int offsetTile = frame * 6;
            for (int c = 0; c < 6; c++)
                coords[c] = vertices[offsetTile + c];
            return;
        }
        int offField = frame * 4;
        float m = vertices[offField];
        float n = vertices[offField + 1];
        float w = vertices[offField + 2];
        float h = vertices[offField + 3];
        float u = width;
        float v = height;
        coords[0] = m / u;
        coords[1] = n / v;
        coords[2] = (m + w) / u;
        coords[3] = (n + h) / v;
        coords[4] = w;
        coords[5] = h;
    }

    @Override
    public
    boolean isReady() {
        return clamped;
    }

    public
    float getFrameY(final int frame) {
        if (!outlineOnly)
            return frames[frame * 6 + 3];
        return frames[frame * 2 + 0];
    }

    @Override
    public
    void paint(final AdaGL gl) {
        // Once a texture exists, paint does nothing, so here the vertex buffer is built only
        // together with the first texture load.
        if (outlineOnly || textureId != 0)
            return;

        loadTexture(gl);
        buildVertexBuffer(gl);
    }

    public
    void drawGroup(final AdaGL gl, final int frame, final float z) {
        // Sizes are zero after dispose(), so drawing an unloaded sprite does nothing.
        if (memorySize == 0 || memoryBytes == 0)
            return;

        int off = frame * 6;
        if (off >= 0 && off < frames.length) {
            // Part records run from float index beg over frames[off+5] records of seven floats.
            // Example: beg 14 with count 2 covers parts[14] to parts[27].
            int beg = (int) (frames[off]);
            int end = (int) (beg + frames[off + 5] * 7);
            for (int f = beg; f < end; f += 7) {
                // A part id of 0 or more is a frame drawn by draw; a negative id m selects group
                // -m-1, so -1 is group 0 and -3 is group 2.
                int m = (int) parts[f];
                int rx = (int) parts[f + 1];
                int ry = (int) parts[f + 2];
                float sx = parts[f + 3];
                float sy = parts[f + 4];
                float ag = parts[f + 5];
                float a = parts[f + 6];

                // The alpha is multiplied, not replaced: part alpha 0.5 on current alpha 0.8 draws
                // at 0.4. It is restored after the child, so siblings do not inherit it.
                float alpha = gl.getColor()[3];
                if (a < 1) {
                    gl.setAlpha(a * alpha);
                }
                // Each part's translate, rotate and scale are scoped by this push and the matching
                // pop, so they also apply to nested groups but not to siblings.
                gl.pushMatrix();
                if (rx != 0 || ry != 0) {
                    gl.translate(rx, ry, 0);
                }
                if (ag != 0) {
                    gl.rotate(ag, 0, 0, 1);
                }
                if (sx != 1 || sy != 1) {
                    gl.scale(sx, sy, 1);
                }
                // negative part ids refer to nested groups
                if (m < 0)
                    drawGroup(gl, -m - 1, z);
                else
                    draw(gl, m, z);
                if (a < 1) {
                    gl.setAlpha(alpha);
                }
                gl.popMatrix();
            }
            return;
        }
        // Reached only when the frame's record lies outside frames.
        throw new RenderException("Image index error " + resourceName + ":" + frame);
    }

    public
    int getFrameCount() {
        // A frame takes six vertex floats in the full form and four in the outline form.
        if (!outlineOnly)
            return vertices.length / 6;
        return vertices.length / 4;
    }

    public
    String getResourceName() {
        return resourceName;
    }

    @Override
    public
    void dispose() {
        // Only the CPU-side accounting is released here. The GL objects remain until dispose(gl)
        // runs through ImageCache.flushPending.
        GsMMC.freeMemory(memorySize);
        memorySize = 0;
        memoryBytes = 0;
    }

    @Override
    public
    void dispose(final AdaGL gl) {
        if (outlineOnly)
            return;

        // Clearing vertices and frames below makes a later buildVertexBuffer return without
        // building.
        gl.deleteTextures(1, new int[]{textureId}, 0);
        int[] elements = {vertexBufferId, vertexArrayId};
        gl.deleteVertexArrays(1, elements, 1);
        gl.deleteBuffers(1, elements, 0);

        textureId = 0;
        vertexBufferId = 0;
        vertices = null;
        frames = null;
        parts = null;
    }

    @Override
    public
    boolean isDiscardable() {
        // Only sprites not acquired in the current generation can be unloaded by
        // ImageCache.ensureFree.
        return lastUsed < GsManager.generation;
    }

    public
    void draw(final AdaGL gl, final int frame, final float z) {
        if (memorySize == 0 || memoryBytes == 0)
            return;

        final int off = frame * 4;
        // A negative frame makes off negative; the frame must also be below getFrameCount. Its
        // four fan vertices start at frame*4, since buildVertexBuffer writes four vertices per
        // frame.
        if (off < 0 || frame >= getFrameCount())
            throw new RenderException("Image index error " + resourceName + ":" + frame);

        // In batch mode the currently bound state is drawn as-is, with no texture load or
        // shader setup. Each frame is four fan vertices starting at vertex frame*4.
        if (ShaderManager.batchMode) {
            // 6 = GL_TRIANGLE_FAN
            gl.drawArrays(6, off, 4);
            return;
        }
        // task.width carries the primitive mode and task.height the first vertex, as the final
        // drawArrays shows.
        RenderState task = RenderState.getInstance();
        BaseShader renderer = ShaderManager.currentShader;
        if (textureId == 0)
            loadTexture(gl);
        if (vertexBufferId == 0)
            buildVertexBuffer(gl);

        task.textureIds[0] = textureId;
        task.offset = vertexBufferId;
        task.target = vertexArrayId;
        task.width = 6;
        task.height = off;
        task.weight = z;
        UniformSet u = ShaderManager.currentTexture;
        // A current UniformSet with a key selects its own program and applies its uniforms;
        // otherwise the "quadrangle" program is used.
        if (u != null && u.key != null) {
            renderer.useProgram(gl, renderer.selectBasicProgram(gl, u.key, task));
            u.apply(gl, task);
        } else
            renderer.useProgram(gl, renderer.selectBasicProgram(gl, "quadrangle", task));
        renderer.bindTextures(gl, task);
        renderer.applyMatrixUniforms(gl);
        renderer.setFrameUniforms(gl, task);
        // Without vertex arrays the buffer is bound on every draw; with them, the array is rebound
        // only when it differs from the one the shader last recorded.
        if (!AdaGL.UseVertexArray)
            renderer.bindVertexBuffer(gl, task.offset, 4);
        else
        if (renderer.vertexArray != task.target) {
            gl.bindVertexArray(task.target);
            renderer.vertexArray = task.target;
        }

        gl.drawArrays(task.width, task.height, 4);
    }

    @Override
    public
    boolean equals(final Object key) {
        // A plain name string or another SpriteImage compares equal when the names match; hashCode
        // uses the same name.
        String n = null;
        if (key instanceof String) {
            n = (String)key;
        }
        else
        if (key instanceof SpriteImage) {
            n = ((SpriteImage)key).resourceName;
        }
        if (n == null)
            return false;

        return resourceName.equals(n);
    }

    public
    boolean isOutlineOnly() {
        return outlineOnly;
    }

    public
    static SpriteImage acquire(final String name) {
        // On a cache miss the full constructor runs when AdaIO.resourceIsExist(name, false) holds,
        // else the outline constructor. Memory is reserved through ensureFree before the sprite is
        // put at the front of the LRU queue.
        SpriteImage image = (SpriteImage) ImageCache.get(name);
        if (image == null) {
            if (AdaIO.resourceIsExist(name, false))
                image = new SpriteImage(name);
            else
                image = new SpriteImage(name, true);
            ImageCache.ensureFree(image.getMemory());
            ImageCache.lruQueue.appendFirst(image);
            GsMMC.applyMemory(image.memorySize);
        }
        // The generation is stamped on hits and misses alike, so any sprite acquired in this
        // generation stays in the cache.
        image.lastUsed = GsManager.generation;
        return image;
    }

    public
    void buildVertexBuffer(final AdaGL gl) {
        if (vertices == null || frames == null)
            return;
        // Each six-float record becomes four vertices of four floats: a corner from (0,0) to
        // (width,height), then a texture pair that combines x or alignX with y or alignY. At 64
        // bytes per frame, the shared 16 KB buffer holds up to 256 frames.
        ByteBuffer buffer = vertexBuffer;
        ((Buffer) buffer).clear();
        for (int offset = 0; offset < vertices.length; offset += 6) {
            float x = vertices[offset + 0];
            float y = vertices[offset + 1];
            float alignX = vertices[offset + 2];
            float alignY = vertices[offset + 3];
            float frameWidth = vertices[offset + 4];
            float frameHeight = vertices[offset + 5];
            buffer.putFloat(0);
            buffer.putFloat(0);
            buffer.putFloat(x);
            buffer.putFloat(y);
            buffer.putFloat(0);
            buffer.putFloat(frameHeight);
            buffer.putFloat(x);
            buffer.putFloat(alignY);
            buffer.putFloat(frameWidth);
            buffer.putFloat(frameHeight);
            buffer.putFloat(alignX);
            buffer.putFloat(alignY);
            buffer.putFloat(frameWidth);
            buffer.putFloat(0);
            buffer.putFloat(alignX);
            buffer.putFloat(y);
        }
        ((Buffer) buffer).flip();
        // 34962 = GL_ARRAY_BUFFER
        vertexBufferId = Toolkit.buildBuffer(gl, 34962, buffer);
        // The vertex array records the buffer binding and attribute 0 as four tightly packed
        // floats. It is unbound afterwards so that later binding changes are not captured in it.
        if (AdaGL.UseVertexArray) {
            gl.genVertexArrays(1, glNames, 0);
            gl.bindVertexArray(glNames[0]);
            gl.bindBuffer(34962, vertexBufferId);
            gl.enableVertexAttribArray(0);
            // 5126 = GL_FLOAT
            gl.vertexAttribPointer(0, 4, 5126, false, 0, 0);
            gl.bindVertexArray(0);
            vertexArrayId = glNames[0];
        }
        ShaderManager.currentShader.resetCache();
    }

    public
    void loadTexture(final AdaGL gl) {
        CommandRecorder.resourceLoaded = true;
        try {
            DataInputStream fileStream = new DataInputStream(AdaIO.getResourceContent(resourceName));
            // Skipping dataOffset lands on the 4-byte length of the uncompressed texture, which
            // the loop uses as its limit.
            fileStream.skipBytes(dataOffset);
            ((Buffer) ImageCache.videoBuffer).clear();
            int remaining = fileStream.readInt();
            int readLength = Math.min(decodeBuffer.length, remaining);
            GZIPInputStream ungzip = new GZIPInputStream(fileStream);
            int read;
            // Each read is capped at the bytes still expected. Example: 40000 expected with a
            // 16384-byte buffer reads at most 16384, 16384 and then 7232, and stops once none
            // remain.
            while ((read = ungzip.read(decodeBuffer, 0, readLength)) > 0) {
                ImageCache.videoBuffer.put(decodeBuffer, 0, read);
                remaining -= read;
                readLength = Math.min(decodeBuffer.length, remaining);
                if (remaining < 1) break;
            }
            // After the stream is closed, the buffer is flipped so the upload reads from 0 to the
            // written length.
            ungzip.close();
            ((Buffer) ImageCache.videoBuffer).flip();
        }
        catch (Exception e) {
            // Any read or decompression failure is logged and rethrown as a RenderException naming
            // the resource.
            e.printStackTrace(System.out);
            throw new RenderException("Don't load image " + resourceName);
        }

        // 33071 = GL_CLAMP_TO_EDGE, 10497 = GL_REPEAT
        int wrap = clamped ? 33071 : 10497;
        // The new texture name lands in glNames[0]. bindTexture returns the previous binding,
        // which is restored after the upload, so the caller's binding is unchanged.
        gl.genTextures(1, glNames, 0);
        // 3553 = GL_TEXTURE_2D
        int previousTexture = gl.bindTexture(3553, glNames[0]);
        // min and mag filter GL_LINEAR
        gl.texParameterf(3553, 10241, 9729.0F);
        gl.texParameterf(3553, 10240, 9729.0F);
        // wrap s and t
        gl.texParameterf(3553, 10242, wrap);
        gl.texParameterf(3553, 10243, wrap);
        if (compressed) {
            // formatIds[1] is used with alpha and formatIds[2] without; the byte size comes from
            // computeTextureMemory.
            int formatId = formatIds[hasAlpha ? 1 : 2];
            gl.compressedTexImage2D(3553, 0, formatId, width, height, 0, computeTextureMemory(), ImageCache.videoBuffer);
        }
        else {
            // 6408 = GL_RGBA, 6407 = GL_RGB
            int format = hasAlpha ? 6408 : 6407;
            // 5121 = GL_UNSIGNED_BYTE
            gl.texImage2D(3553, 0, format, width, height, 0, format, 5121, ImageCache.videoBuffer);
        }
        // Mipmaps are generated from level 0 only when the file asks for them; the filters stay as
        // set above either way.
        if (mipmapped)
            gl.generateMipmap(3553);
        gl.bindTexture(3553, previousTexture);
        textureId = glNames[0];
    }

    public
    int computeTextureMemory() {
        // ETC2 uses 1 byte per pixel with alpha and half a byte without, so 256x256 gives 65536 or
        // 32768. ASTC uses 16 bytes per block of 4x4 with alpha or 5x5 without, so 100x100 without
        // alpha gives 20*20*16 = 6400.
        switch (formatIds[0]) {
            case 0:
                return (width * height) / (hasAlpha ? 1 : 2);
            case 1:
                float blockWidth = hasAlpha ? 4f : 5f;
                return (int) Math.ceil(width / blockWidth) * (int) Math.ceil(height / blockWidth) * 16;
            default:
                return -1;
        }
    }

    /**
     * Reads the compact outline form: no header skip, shorts for the counts and values, four
     * vertex and two frame values per record, and memory sizes taken straight from the file.
     * outlineOnly becomes true whatever argument is passed.
     */
    public
    SpriteImage(final String resourceName, final boolean outlineOnly) {
        try {
            DataInputStream fileStream = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(resourceName)));
            this.compressed = fileStream.readBoolean();
            this.hasAlpha = fileStream.readBoolean();

            int vertexCount = fileStream.readShort() * 4;
            int frameCount = fileStream.readShort() * 2;

            vertices = new float[vertexCount];
            for (int offset = 0; offset < vertexCount; offset++) {
                vertices[offset] = fileStream.readShort();
            }

            frames = new float[frameCount];
            for (int offset = 0; offset < frameCount; offset++) {
                frames[offset] = fileStream.readShort();
            }

            width = fileStream.readShort();
            height = fileStream.readShort();
            memorySize = fileStream.readInt();
            memoryBytes = fileStream.readInt();
            this.outlineOnly = true;

            fileStream.close();
            Toolkit.loadResource(resourceName);
            this.resourceName = resourceName;
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
            throw new RenderException("Don't load image outline " + resourceName);
        }
    }

    public
    SpriteImage(final String name) {
        DataInputStream fileStream;
        int fileOffset;

        try {
            fileStream = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(name)));
            Toolkit.logResource(name);
            // available() at the start, minus available() after the header and tables, gives the
            // bytes consumed. Example: 1000 at start and 600 later give dataOffset 400.
            fileOffset = fileStream.available();
            fileStream.skipBytes(17);
            compressed = fileStream.readBoolean();
            mipmapped = fileStream.readBoolean();
            clamped = fileStream.readBoolean();
            hasAlpha = fileStream.readBoolean();

            int vertexCount = fileStream.readShort();
            int frameCount = fileStream.readShort();
            int partCount = fileStream.readShort();

            // The file stores record counts, and these become float counts for the arrays.
            vertexCount = vertexCount * 6;
            frameCount = frameCount * 6;
            partCount = partCount * 7;

            // Every float is charged 4 bytes. Example: 10 vertex records, 10 frame records and 3
            // part records give (60+60+21)*4 = 564.
            memorySize += (vertexCount * 4) + (frameCount * 4) + (partCount * 4);
            vertices = new float[vertexCount];
            for (int offset = 0; offset < vertexCount; offset += 6) {
                vertices[offset + 0] = fileStream.readFloat();
                vertices[offset + 1] = fileStream.readFloat();
                vertices[offset + 2] = fileStream.readFloat();
                vertices[offset + 3] = fileStream.readFloat();
                vertices[offset + 4] = fileStream.readFloat();
                vertices[offset + 5] = fileStream.readFloat();
            }
            frames = new float[frameCount];
            for (int offset = 0; offset < frameCount; offset += 6) {
                frames[offset + 0] = fileStream.readFloat();
                frames[offset + 1] = fileStream.readFloat();
                frames[offset + 2] = fileStream.readFloat();
                frames[offset + 3] = fileStream.readFloat();
                frames[offset + 4] = fileStream.readFloat();
                frames[offset + 5] = fileStream.readFloat();
            }
            parts = new float[partCount];
            for (int offset = 0; offset < partCount; offset += 7) {
                parts[offset + 0] = fileStream.readFloat();
                parts[offset + 1] = fileStream.readFloat();
                parts[offset + 2] = fileStream.readFloat();
                parts[offset + 3] = fileStream.readFloat();
                parts[offset + 4] = fileStream.readFloat();
                parts[offset + 5] = fileStream.readFloat();
                parts[offset + 6] = fileStream.readFloat();
            }
            // The estimate is 48 bytes per frame plus the texture size. Example: an uncompressed
            // 128x64 RGBA texture adds 128*64*4 = 32768.
            memoryBytes += (vertices.length / 6) * 48;
            width = fileStream.readInt();
            height = fileStream.readInt();
            memoryBytes += compressed ? computeTextureMemory() : (width * height * (hasAlpha ? 4 : 3));
            dataOffset = fileOffset - fileStream.available();
            fileStream.close();
            resourceName = name;
        }
        catch (Exception e) {
            e.printStackTrace(System.out);
            throw new RenderException("Don't load image " + name);
        }
    }

    @Override
    public
    int getMemory() {
        return memoryBytes;
    }

    @Override
    public
    int hashCode() {
        return resourceName.hashCode();
    }

    static {
        glNames = new int[2];
        loadQueue = new ObjQueue();
        formatIds = new int[3];
        vertexBuffer = Toolkit.getNativeBuffer(1024 * 16);
        decodeBuffer = new byte[1024 * 16];
    }
}
