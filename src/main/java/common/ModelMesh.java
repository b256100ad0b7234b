/*
 * Loads a mesh resource, tracks it in the image cache by memory cost, uploads its vertex data to
 * GL on first paint, and records draw commands for its groups. A constructor reads the header
 * (bounding sphere, per-group records, index tables) and remembers where the vertex data starts.
 * Later, paint calls uploadBuffers, which reopens the resource at that offset, dequantizes each
 * attribute block into the shared video buffer and creates one GL buffer per non-empty block. draw
 * walks the groups, culls them, can pack instance positions into the current batch's float pool,
 * and appends DrawItems to the current pass. load and flushPending register meshes with the cache
 * LRU and memory accounting; dispose and dispose(gl) undo that and release GL handles.
 */
package common;

import adapter.AdaGL;
import adapter.AdaIO;

import core.Matrix4;
import core.ObjQueue;
import core.Vector3;

import engine.CommandRecorder;
import engine.EngineException;
import engine.GsMMC;
import engine.GsManager;
import engine.ImageCache;
import engine.ScriptVars;
import engine.ShaderManager;

import math.ShapePicker;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Each instance is keyed by resourcePath: equals and hashCode compare only that path. A mesh built
 * by the two-argument constructor is outline-only and never holds GL buffers.
 */
public final class ModelMesh implements MemoryG,
        GlPainter {
    /**
     * Number of groups packed in the latest instanced batch; draw writes it and then uses it to
     * step past the groups that batch covered.
     */
    public static int batchCount;

    /**
     * Meshes waiting to be re-registered with the cache by flushPending; access is guarded by
     * synchronizing on this queue.
     */
    public static ObjQueue pendingQueue = new ObjQueue();
    /**
     * Scratch vectors shared by every mesh for isInView; each call overwrites them.
     */
    public static Vector3 tmpPosition = new Vector3();
    public static Vector3 tmpScale = new Vector3();
    /**
     * GL handles, 0 meaning not created; paint treats positionBuffer == 0 as the sign that
     * uploadBuffers has not run.
     */
    public int positionBuffer;
    public int normalBuffer;
    public int colorBuffer;
    public int boneWeightBuffer;
    public int boneIndexBuffer;
    public int texCoordBuffer;
    public int indexBuffer;

    /**
     * Vertex array handle, set only when AdaGL.UseVertexArray is on.
     */
    public int vertexArray;
    /**
     * Cache generation stamped by load or flushPending; isDiscardable compares it with
     * GsManager.generation.
     */
    public int lastUsedFrame;
    /**
     * Bounding sphere in model space, transformed and scaled by isInView.
     */
    public Vector3 center;
    public float radius;

    /**
     * Four ints per group: material id, a value written times 6 into the batch, a value written
     * times 3, and a bounds id passed to isInView. Its length divided by 4 is the group count
     * everywhere.
     */
    public int[] groupInfo;
    /**
     * Per group, unsigned byte indices into the position stream; index n selects the 12 floats
     * starting at n * 12.
     */
    public byte[][] groupIndices;
    /**
     * Bytes charged to GsMMC: the group index bytes plus two per groupInfo entry and two per short
     * in indices and outlineIndices.
     */
    public int memorySize;

    /**
     * Bounds table handed to ActorBase.loadFrameStride by isInView.
     */
    public short[] indices;
    /**
     * Sorted (key, material) pairs; when present, draw renders at most one group.
     */
    public short[] outlineIndices;

    /**
     * Byte offset in the resource where the vertex block starts; uploadBuffers skips to it.
     */
    public int dataOffset;
    /**
     * Component multiplier for attribute 1: that block holds texCoordCount * 2 floats per entry.
     */
    public int texCoordCount;
    /**
     * Size in bytes of the vertex data once expanded to floats; getMemory reports it to the cache.
     */
    public int totalBytes;
    public String resourcePath;

    /**
     * Set by the two-argument constructor; such a mesh draws nothing, never uploads and skips GL
     * disposal.
     */
    public boolean outlineOnly;

    /**
     * Re-registers each queued mesh: evicts its path, frees room for its size, puts it at the LRU
     * front, charges its memorySize and stamps the current generation so it is kept this round.
     * Holding the queue lock for the whole drain keeps clearPending from emptying it midway.
     */
    public static void flushPending() {
        synchronized (pendingQueue) {
            while (pendingQueue.size() > 0) {
                ModelMesh item = (ModelMesh) pendingQueue.removeFirst();
                ImageCache.evict(item.resourcePath);
                ImageCache.ensureFree(item.getMemory());
                ImageCache.lruQueue.appendFirst(item);
                GsMMC.applyMemory(item.memorySize);
                item.lastUsedFrame = GsManager.generation;
            }
        }
    }

    /**
     * The first argument is a key matched against outlineIndices. A non-null positionStream holds
     * 12 floats per instance and turns on instanced batching; an empty array draws nothing, while
     * null draws each group with culling.
     */
    public void draw(int unused, float[] positionStream, Descriptor[] descriptors,
            float baseDepth) {
        boolean drawn = false;

        if (!this.outlineOnly && (positionStream == null || positionStream.length != 0)) {
            int groupCount = this.groupInfo.length / 4;
            ShapePicker.register(this);
            short outlineMaterial = 0;

            if (this.outlineIndices != null) {
                // the table holds (key, material) pairs; pick the material for the given key
                int i;
                // Keys are scanned in ascending order. An exact match selects its own material,
                // otherwise the material of the preceding pair is used; when every key is smaller,
                // the last pair's material is used, and when every key is larger, the first pair's.
                for (i = 0; i < this.outlineIndices.length; i += 2) {
                    if (this.outlineIndices[i] < unused) {
                        continue;
                    }
                    if (this.outlineIndices[i] == unused) {
                        i += 2;
                    }
                    break;
                }

                // With pairs {2,10, 5,20, 9,30}: key 5 is an exact match, i becomes 4 and material
                // 20 is read from index 3; key 6 stops at i = 4 and also reads 20; key 1 stops at
                // i = 0 and reads index 1, giving 10; key 12 ends the loop at i = 6 and reads 30.
                outlineMaterial = this.outlineIndices[i > 0 ? i - 1 : 1];
            }

            int group = 0;
            while (group < groupCount) {
                int materialId = this.groupInfo[group * 4 + 0];

                // In outline mode groups of other materials are skipped, and the matching group is
                // drawn with descriptor 0 instead of its own.
                if (this.outlineIndices != null) {
                    if (materialId != outlineMaterial) {
                        ++group;
                        continue;
                    }
                    materialId = 0;
                }

                Descriptor descriptor = descriptors[materialId];
                int instanceStart = -1;
                // Descriptor id 3 and instanced draws are never culled; other groups go through
                // isInView with the group's bounds id.
                boolean visible = descriptor.id == 3 || positionStream != null
                        || isInView(positionStream, this.groupInfo[group * 4 + 3]);

                if (visible) {
                    // Sets the LOD state the recorded commands pick up; it is reset to 0 after the
                    // loop.
                    CommandRecorder.updateLod(descriptor.sizeB);

                    if (positionStream != null) {
                        int packedMaterial = this.groupInfo[group * 4 + 0];
                        int batchLimit = this.groupInfo.length / 4;
                        int floatCount = 0;
                        int batchEnd = group;

                        // Gathers consecutive groups sharing this group's material into one batch.
                        // The reservation starts at 8 and adds length * 12 + 3 per group; the loop
                        // breaks after adding the first group of another material, so the reserved
                        // size always covers what is written. Example: groups of 2 and 3 instances
                        // followed by another material's group of 1 reserve 8 + 27 + 39 + 15 = 89
                        // floats, of which 1 + 27 + 39 = 67 are written.
                        for (floatCount = 8; batchEnd < batchLimit; ++batchEnd) {
                            byte[] batchIndexData = this.groupIndices[batchEnd];

                            floatCount += batchIndexData.length * 12 + 3;
                            if (packedMaterial != this.groupInfo[batchEnd * 4 + 0]) {
                                break;
                            }
                        }

                        RenderPool recorder = CommandRecorder.currentBatch;

                        ((Buffer) recorder.floatBuffer).position(recorder.poolSize);
                        recorder.poolSize += floatCount;
                        FloatBuffer fb = recorder.floatBuffer;

                        instanceStart = fb.position();
                        ModelMesh.batchCount = batchEnd - group;
                        // Layout: group count, then per group its two scaled groupInfo values and
                        // instance count, then 12 floats copied from positionStream for each
                        // instance index.
                        fb.put(ModelMesh.batchCount);
                        for (int i = group; i < batchEnd; ++i) {
                            int index = i * 4;

                            byte[] instData = this.groupIndices[i];

                            fb.put(this.groupInfo[index + 1] * 6);
                            fb.put(this.groupInfo[index + 2] * 3);
                            fb.put(instData.length);

                            for (int j = 0; j < instData.length; ++j) {
                                // The & 255 reads the byte unsigned, so index 200 copies floats
                                // 2400 to 2411.
                                fb.put(positionStream, (instData[j] & 255) * 12, 12);
                            }
                        }
                    }

                    // With quality 0, descriptor id 4 groups get no draw item, though their
                    // instance data above has already been packed.
                    if (descriptor.id == 4 && GsManager.quality == 0) {
                        /* skip */
                    } else {
                        float depth = baseDepth;

                        // Auto test mode forces a fixed depth of 0.
                        if (CommandRecorder.autoTest) {
                            depth = 0.0F;
                        }

                        // Type 40 items carry this mesh, the descriptor, the group index and the
                        // batch start, which is -1 when not instanced.
                        DrawItem item = CommandRecorder.obtainCommand();

                        item.type = 40;
                        item.source = this;
                        item.flag = false;
                        item.payload = descriptor;
                        item.intArg0 = group;
                        item.intArg1 = instanceStart;
                        item.x = depth;
                        // applyState fills the item from the recorder's state, including the color
                        // read just below.
                        CommandRecorder.applyState(item);
                        item.renderFlags = CommandRecorder.renderFlags;

                        // Items with alpha below 1, and descriptors with sizeC >= 2, take the
                        // current draw mode. priority becomes 3 only when no render flags are set;
                        // otherwise it is left unchanged.
                        if (item.color[3] < 1.0F || descriptor.sizeC >= 2) {
                            item.drawMode = CommandRecorder.drawMode;
                            if (item.renderFlags == 0) {
                                item.priority = 3;
                            }
                        } else {
                            item.drawMode = 0;
                            item.priority = descriptor.sizeC;
                        }

                        // Descriptor-specific setup; other ids go straight to the pass.
                        switch (descriptor.id) {
                            case 7:
                                if (GsManager.quality > 0) {
                                    // The chain is built once per pass, guarded by parent being
                                    // null; later id 7 groups in the same pass reuse it.
                                    if (CommandRecorder.currentPass.parent == null) {
                                        // build the post-effect chain once: expand, downsample, upsample, composite
                                        RenderNode pipeline = CommandRecorder.currentBatch.loadDrawable("postE");

                                        pipeline.setViewport(CommandRecorder.currentPass.viewport);
                                        pipeline.passType = 2;
                                        CommandRecorder.currentPass.parent = pipeline;

                                        DrawItem extractItem = CommandRecorder.addPassCommand(pipeline, 2);

                                        extractItem.order = -90;

                                        UniformSet extractSink = CommandRecorder.currentBatch.acquireNode();

                                        extractSink.key = "expand";

                                        DrawItem extractDraw = CommandRecorder.addTextFromStrings("postE", "post4");

                                        extractDraw.order = -85;
                                        extractDraw.material = extractSink;

                                        UniformSet downsampleSink = CommandRecorder.currentBatch.acquireNode();

                                        downsampleSink.key = "dualdown";

                                        DrawItem downsampleDraw = CommandRecorder.addTextFromStrings("post4", "post8");

                                        downsampleDraw.order = -85;
                                        downsampleDraw.material = downsampleSink;

                                        UniformSet upsampleSink = CommandRecorder.currentBatch.acquireNode();

                                        upsampleSink.key = "dualup";

                                        DrawItem upsampleDraw = CommandRecorder.addTextFromStrings("post8", "post4");

                                        upsampleDraw.order = -85;
                                        upsampleDraw.material = upsampleSink;

                                        RenderNode backup = CommandRecorder.currentPass;

                                        // Switches to half this pass's layer to add the composite,
                                        // then restores the pass so the item is still appended to
                                        // the original.
                                        CommandRecorder.selectPass(backup.layer / 2, -90);

                                        DrawItem compositeDraw = CommandRecorder.drawImage("post4", 0.0F, 0.0F, 0, 0, 0, -1, -1);

                                        // The post4 image is drawn scaled by 4 in x and y.
                                        compositeDraw.matrix.scale(4.0F, 4.0F, 1.0F);
                                        compositeDraw.drawMode = 2;
                                        compositeDraw.order = -80;
                                        CommandRecorder.currentPass = backup;
                                    }

                                    RenderNode node = CommandRecorder.currentPass.parent;

                                    if (node != null) {
                                        node.children.append(item);
                                    }

                                    // Items handed to the chain get at least LOD level 1.
                                    if (item.lodLevel == 0) {
                                        item.lodLevel = 1;
                                    }
                                }
                                break;
                            case 4:
                                CommandRecorder.queuePostEffect();

                                UniformSet postSink = CommandRecorder.currentBatch.acquireNode();

                                // Row 2 holds the reciprocal screen size, e.g. 1/1280 and 1/720
                                // for a 1280 by 720 screen.
                                postSink.setRow(2, 1.0F / ScriptVars.getScriptNum("RealScreenW"),
                                        1.0F / ScriptVars.getScriptNum("RealScreenH"), 0.0F, 0.0F);
                                item.material = postSink;
                                // Offsets the order by the pass's sort key.
                                item.order += CommandRecorder.currentPass.sortKeyB;
                                break;
                            case 3:
                                // Takes the world matrix with its translation shifted by the
                                // viewport position, then combines it with the pass view matrix;
                                // order -95 puts it ahead of the other items.
                                Vector3 vo = CommandRecorder.currentPass.viewport.position;

                                CommandRecorder.tempMatrix.fromMatrix(CommandRecorder.getWorldMatrix());
                                CommandRecorder.tempMatrix.m03 += vo.x;
                                CommandRecorder.tempMatrix.m13 += vo.y;
                                CommandRecorder.tempMatrix.m23 += vo.z;
                                item.matrix.fromMatrix(CommandRecorder.currentPass.viewMatrix);
                                item.matrix.mul(CommandRecorder.tempMatrix);
                                item.order = -95;
                        }

                        CommandRecorder.currentPass.children.append(item);
                        // Only id 8 gets a second copy, with mode 1, priority 2 and culling
                        // skipped.
                        drawn = descriptor.id == 8;
                        if (drawn) {
                            DrawItem cloned = CommandRecorder.obtainCommand();

                            cloned.copyFrom(item);
                            cloned.drawMode = 1;
                            cloned.priority = 2;
                            cloned.flag = true;
                            CommandRecorder.currentPass.children.append(cloned);
                        }

                        // Descriptor id 1 and 8 items without a draw mode also go to the pass's
                        // child when the pass is flagged: the copy's matrix is passed through the
                        // pass's inverse view matrix and then the child's view matrix. It is added
                        // only when a child exists.
                        if (descriptor.id == 1 || drawn) {
                            if (item.drawMode <= 0) {
                                if (CommandRecorder.currentPass.hasFlag) {
                                    DrawItem refItem = CommandRecorder.obtainCommand();

                                    refItem.copyFrom(item);
                                    refItem.reflectable = false;
                                    refItem.lodLevel = 0;

                                    RenderNode node = CommandRecorder.currentPass;

                                    if (node.child != null) {
                                        node.inverseViewMatrix.mul(refItem.matrix, RenderNode.combinedMatrix);
                                        node.child.viewMatrix.mul(RenderNode.combinedMatrix, refItem.matrix);
                                        node.child.children.append(refItem);
                                    }
                                }
                            }
                        }
                    }

                    // Skips the groups this batch already packed; with the ++group below the loop
                    // lands on the next material's first group. E.g. batchCount 2 at group 0 moves
                    // on to group 2.
                    if (positionStream != null) {
                        group += batchCount - 1;
                    }
                }

                // In outline mode only the first matching group is drawn.
                if (this.outlineIndices != null) {
                    break;
                }

                ++group;
            }

            // Resets the LOD state so later commands are not affected.
            CommandRecorder.updateLod(0);
        }
    }

    /**
     * Reopens the resource, skips to dataOffset and reads eight block counts, then fills the
     * shared ImageCache.videoBuffer one block at a time. Each block is cleared, filled, flipped
     * and uploaded before the next clear, since createBuffer uploads whatever the buffer holds. A
     * block with count 0 gets no GL buffer and its handle stays 0. Any failure closes the stream
     * and becomes an EngineException naming the path.
     */
    public final void uploadBuffers(AdaGL gl) {
        CommandRecorder.needsFlush = true;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new BufferedInputStream(
                    AdaIO.getResourceContent(this.resourcePath)));
            dis.skipBytes(this.dataOffset);

            ByteBuffer buffer = ImageCache.videoBuffer;
            int positionCount = dis.readInt();
            int normalCount = dis.readInt();
            int colorCount = dis.readInt();
            int boneCount = dis.readInt();
            int boneIndexCount = dis.readInt();
            int texCoordCount = dis.readInt();
            int indexCount = dis.readInt();

            int i = 0;

            int wCount = dis.readInt();
            float[] offset = new float[3];
            float[] multiplier = new float[3];

            // Positions are dequantized per axis as offset + multiplier * short; offset 1.0,
            // multiplier 0.5 and stored value 4 give 3.0.
            for (i = 0; i < 3; i++) {
                offset[i] = dis.readFloat();
                multiplier[i] = dis.readFloat();
            }

            ((Buffer) buffer).clear();
            for (int j = 0; j < positionCount; j++) {
                for (i = 0; i < 3; i++) {
                    buffer.putFloat(offset[i] + multiplier[i] * dis.readShort());
                }
            }

            ((Buffer) buffer).flip();
            if (positionCount > 0) {
                positionBuffer = createBuffer(gl);
            }

            float[] offset2 = new float[2];
            float[] multiplier2 = new float[2];
            for (i = 0; i < 2; i++) {
                offset2[i] = dis.readFloat();
                multiplier2[i] = dis.readFloat();
            }

            ((Buffer) buffer).clear();
            // This block holds normalCount * colorCount entries of 2 floats and goes to
            // normalBuffer; setupVertexArray reads it as attribute 1 with texCoordCount * 2
            // components.
            for (int j = 0; j < normalCount; j++) {
                for (int k = 0; k < colorCount; k++) {
                    for (i = 0; i < 2; i++) {
                        buffer.putFloat(offset2[i] + multiplier2[i] * dis.readShort());
                    }
                }
            }

            ((Buffer) buffer).flip();
            if (normalCount > 0) {
                normalBuffer = createBuffer(gl);
            }

            ((Buffer) buffer).clear();

            // Signed bytes scaled by 1/127, so 127 maps to 1.0 and -127 to -1.0; three per entry,
            // uploaded to colorBuffer.
            for (int j = 0; j < boneCount; j++) {
                for (i = 0; i < 3; i++) {
                    buffer.putFloat(dis.readByte() * 0.007874016F);
                }
            }

            ((Buffer) buffer).flip();
            if (boneCount > 0) {
                colorBuffer = createBuffer(gl);
            }

            ((Buffer) buffer).clear();
            // Four per entry with the same 1/127 scale, uploaded to boneWeightBuffer.
            for (int j = 0; j < boneIndexCount; j++) {
                for (i = 0; i < 4; i++) {
                    buffer.putFloat(dis.readByte() * 0.007874016F);
                }
            }

            ((Buffer) buffer).flip();
            if (boneIndexCount > 0) {
                boneWeightBuffer = createBuffer(gl);
            }

            ((Buffer) buffer).clear();
            // Unsigned bytes scaled by 1/255, so 255 maps to 1.0; uploaded to boneIndexBuffer.
            for (int j = 0; j < texCoordCount; j++) {
                for (i = 0; i < 4; i++) {
                    buffer.putFloat(dis.readUnsignedByte() * 0.003921569F);
                }
            }

            ((Buffer) buffer).flip();
            if (texCoordCount > 0) {
                boneIndexBuffer = createBuffer(gl);
            }

            int floatCount = indexCount * 4;

            ((Buffer) buffer).clear();
            // Four byte values per entry; odd positions are scaled by 0.01, so bytes 3 and 50
            // become 3.0 and 0.5. Uploaded to texCoordBuffer.
            for (i = 0; i < floatCount; i++) {
                float val = dis.readByte();

                if ((i & 1) == 1) {
                    val *= 0.01F;
                }
                buffer.putFloat(val);
            }

            ((Buffer) buffer).flip();
            if (indexCount > 0) {
                texCoordBuffer = createBuffer(gl);
            }

            int shortCount = wCount * 3;

            ((Buffer) buffer).clear();
            // Three shorts per entry, copied unchanged for indexBuffer.
            for (i = 0; i < shortCount; i++) {
                buffer.putShort(dis.readShort());
            }
            ((Buffer) buffer).flip();
            if (wCount > 0) {
                indexBuffer = createBuffer(gl);
            }
            dis.close();

            if (AdaGL.UseVertexArray) {
                setupVertexArray(gl);
            }

            ShaderManager.currentShader.reset();
        } catch (Exception e) {
            closeQuietly(dis);
            e.printStackTrace(System.out);
            throw new EngineException("Don't load mesh " + this.resourcePath);
        }
    }

    /**
     * A mesh becomes discardable once the cache generation moves past the one stamped by load or
     * flushPending.
     */
    @Override
    public boolean isDiscardable() {
        return this.lastUsedFrame < GsManager.generation;
    }

    /**
     * Acts only at quality 0 while a reset is pending. Without a stream, info must hold more than
     * 8 entries per group, e.g. 3 groups need info.length of at least 32; with a stream, info must
     * be non-empty.
     */
    public void updateBounds(float[] positionStream, short[] info) {
        if (GsManager.quality > 0 || !CommandRecorder.pendingReset) {
            return;
        }

        if (positionStream == null) {
            int groupCount = this.groupInfo.length / 4;

            if (info.length / 8 <= groupCount) {
                return;
            }
        } else if (info.length < 1) {
            return;
        }
        // A blob shadow under the model, sized by the larger horizontal bounds extent.
        CommandRecorder.currentVm.program.emitPoints((float) Math.max(info[5], info[7]));
    }

    /**
     * Returns the cached mesh for key or builds one: the full constructor when AdaIO reports the
     * resource exists, otherwise the outline form. New meshes free room for their getMemory size,
     * go to the LRU front and charge memorySize. Every call, hit or miss, restamps lastUsedFrame
     * so the mesh is kept this generation.
     */
    public static ModelMesh load(String key) {
        ModelMesh m = (ModelMesh) ImageCache.get(key);

        if (m == null) {
            if (AdaIO.resourceIsExist(key, false)) {
                m = new ModelMesh(key);
            } else {
                m = new ModelMesh(key, true);
            }

            ImageCache.ensureFree(m.getMemory());
            ImageCache.lruQueue.appendFirst(m);
            GsMMC.applyMemory(m.memorySize);
        }
        m.lastUsedFrame = GsManager.generation;
        return m;
    }

    /**
     * With no stream and a non-negative id, tests bounds taken from the indices table, falling
     * back to ActorBase.defaultVector when the table is shorter than id * 8. Otherwise tests the
     * bounding sphere under the current world matrix.
     */
    public boolean isInView(float[] floats, int id) {
        if (floats == null && id >= 0) {
            return ShapePicker.testBounds(
                    indices.length < id * 8 ? ActorBase.defaultVector : ActorBase.loadFrameStride(indices, id, 7));
        }
        Matrix4 matrix = CommandRecorder.getWorldMatrix();

        matrix.getScale(tmpScale);
        // A scale below 1e-4 on any axis counts as not visible.
        if (tmpScale.x < 1.0E-4F || tmpScale.y < 1.0E-4F ||
                tmpScale.z < 1.0E-4F) {
            return false;
        }

        matrix.transform(tmpPosition.set(this.center));
        // The radius is scaled by the largest axis; scale (2, 1, 0.5) turns radius 3 into 6.
        float scaleFactor = Math.max(Math.max(tmpScale.x, tmpScale.y), tmpScale.z);
        boolean state = CommandRecorder.isSphereVisible(tmpPosition, this.radius * scaleFactor);

        return state;
    }

    /**
     * Reads the header: bounding sphere, group records, index table and the optional outline
     * table, then records dataOffset and sizes the vertex data without reading it. Failures close
     * the stream and become an EngineException.
     */
    public ModelMesh(String filename) {
        DataInputStream st = null;
        try {
            st = new DataInputStream(new BufferedInputStream(
                    AdaIO.getResourceContent(filename)));

            Toolkit.logResource(filename);
            int totalSize = st.available();
            int version = st.readShort();

            if (version == 6) {
                throw new EngineException("format error");
            }
            this.center = new Vector3(st.readFloat(), st.readFloat(), st.readFloat());
            this.radius = st.readFloat();

            int count = st.readInt();

            this.groupInfo = new int[4 * count];
            this.groupIndices = new byte[count][];

            for (int i = 0; i < count; i++) {
                int index = i * 4;

                this.groupInfo[index + 0] = st.readInt();
                this.groupInfo[index + 1] = st.readInt();
                this.groupInfo[index + 2] = st.readInt();
                this.groupInfo[index + 3] = st.readInt();
                // Each group's index list has a short length prefix.
                short size = st.readShort();
                byte[] b = new byte[size];
                for (int j = 0; j < size; j++) {
                    b[j] = st.readByte();
                }
                this.groupIndices[i] = b;
                this.memorySize += size;
            }

            // E.g. 3 groups with 5, 2 and 4 index bytes and 10 indices with no outline table give
            // 11 + 12 * 2 + 10 * 2 = 55.
            this.memorySize += this.groupInfo.length << 1;
            int indexData = st.readInt();
            // The low 16 bits give the index count; bit 24 flags a following outline table.
            int indexCount = 65535 & indexData;

            this.indices = new short[indexCount];
            for (int i = 0; i < indexCount; i++) {
                this.indices[i] = st.readShort();
            }

            this.memorySize += indexCount << 1;
            if ((indexData & 16777216) > 0) {

                int outlineCount = st.readInt();
                this.outlineIndices = new short[outlineCount];
                for (int i = 0; i < outlineCount; i++) {
                    this.outlineIndices[i] = st.readShort();
                }

                this.memorySize += outlineCount << 1;
            }

            // vertex data is read later from this offset by uploadBuffers
            this.dataOffset = totalSize - st.available();

            // The counts are read only to size the upload, at 4 bytes per float; 100 positions and
            // nothing else give 300 floats, 1200 bytes.
            int vertexCount = st.readInt();

            count = 3 * vertexCount;
            int uvCount = st.readInt();
            this.texCoordCount = st.readInt();
            count += uvCount * this.texCoordCount * 2;
            count += st.readInt() * 3;
            count += st.readInt() * 4;
            count += st.readInt() * 4;
            count += st.readInt() * 4;
            count += st.readInt() * 3;
            this.totalBytes = count * 4;

            st.close();
            // The path is set only after a complete read.
            this.resourcePath = filename;
        } catch (Exception e) {
            closeQuietly(st);
            e.printStackTrace(System.out);
            throw new EngineException("Don't load mesh " + filename);
        }
    }

    /**
     * Builds an outline-only mesh: skips each group record, reads the index table with a short
     * count, skips a boolean and takes memorySize and totalBytes as stored. The boolean argument
     * only selects this form.
     */
    public ModelMesh(String filename, boolean dummy) {
        DataInputStream input = null;
        try {
            input = new DataInputStream(new BufferedInputStream(
                    AdaIO.getResourceContent(filename)));
            int version = input.readShort();

            if (version == 6) {
                throw new EngineException("format error");
            }
            this.center = new Vector3(input.readFloat(), input.readFloat(), input.readFloat());
            this.radius = input.readFloat();

            int count = input.readInt();
            int i = 0;
            int k;

            for (k = 0; i < count; i++) {
                // 16 bytes covers the group's four ints, followed by its length-prefixed index
                // bytes.
                input.skipBytes(16);
                k = input.readShort();
                input.skipBytes(k);
            }

            this.indices = new short[input.readShort()];
            for (i = 0; i < this.indices.length; i++) {
                this.indices[i] = input.readShort();
            }

            input.readBoolean();
            this.memorySize = input.readInt();
            this.totalBytes = input.readInt();
            this.outlineOnly = true;

            input.close();
            Toolkit.loadResource(filename);
            this.resourcePath = filename;
        } catch (Exception e) {
            closeQuietly(input);
            e.printStackTrace(System.out);
            throw new EngineException("Don't load mesh outline " + filename);
        }
    }

    public static void unload(String key) {
        ImageCache.evict(key);
    }

    /**
     * Close failures are swallowed so the original error is the one reported.
     */
    private static void closeQuietly(DataInputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Takes the same lock as flushPending.
     */
    public static void clearPending() {
        synchronized (pendingQueue) {
            pendingQueue.clear();
        }
    }

    /**
     * Uploads on the first paint of a full mesh; later paints do nothing while positionBuffer is
     * set.
     */
    @Override
    public void paint(AdaGL gl) {
        if (!this.outlineOnly && this.positionBuffer == 0) {
            uploadBuffers(gl);
        }
    }

    /**
     * Uploads the current contents of the shared video buffer with target 34962 (GL_ARRAY_BUFFER);
     * callers flip the buffer first.
     */
    public final int createBuffer(AdaGL gl) {
        return Toolkit.buildBuffer(gl, 34962, ImageCache.videoBuffer);
    }

    /**
     * Records attribute bindings in a vertex array: 0 for positions (3 floats), 1 for the second
     * block, the element buffer (34963), and 2 to 5 only for blocks that were created; 5126 is
     * GL_FLOAT. Unbinding at the end keeps later binds out of this array.
     */
    public final void setupVertexArray(AdaGL gl) {
        int[] tmp = new int[1];

        gl.genVertexArrays(1, tmp, 0);
        this.vertexArray = tmp[0];
        gl.bindVertexArray(this.vertexArray);
        gl.bindBuffer(34962, this.positionBuffer);
        gl.enableVertexAttribArray(0);
        gl.vertexAttribPointer(0, 3, 5126, false, 0, 0);
        gl.bindBuffer(34962, this.normalBuffer);
        gl.enableVertexAttribArray(1);
        gl.vertexAttribPointer(1, this.texCoordCount * 2, 5126, false, 0, 0);
        gl.bindBuffer(34963, this.indexBuffer);

        if (this.colorBuffer != 0) {
            gl.bindBuffer(34962, this.colorBuffer);
            gl.enableVertexAttribArray(2);
            gl.vertexAttribPointer(2, 3, 5126, false, 0, 0);
        }

        if (this.boneWeightBuffer != 0) {
            gl.bindBuffer(34962, this.boneWeightBuffer);
            gl.enableVertexAttribArray(3);
            gl.vertexAttribPointer(3, 4, 5126, false, 0, 0);
        }

        if (this.boneIndexBuffer != 0) {
            gl.bindBuffer(34962, this.boneIndexBuffer);
            gl.enableVertexAttribArray(4);
            gl.vertexAttribPointer(4, 4, 5126, false, 0, 0);
        }

        if (this.texCoordBuffer != 0) {
            gl.bindBuffer(34962, this.texCoordBuffer);
            gl.enableVertexAttribArray(5);
            gl.vertexAttribPointer(5, 4, 5126, false, 0, 0);
        }

        gl.bindVertexArray(0);
    }

    /**
     * Returns the memory charge to GsMMC and zeroes both sizes, so a second call passes 0 and
     * getMemory then reports 0.
     */
    @Override
    public void dispose() {
        GsMMC.freeMemory(this.memorySize);

        this.memorySize = 0;
        this.totalBytes = 0;
    }

    @Override
    public void dispose(AdaGL gl) {
        if (this.outlineOnly) {
            return;
        }
        // Slots 0 to 6 hold the seven buffers deleted together; slot 7 holds the vertex array,
        // deleted on its own with offset 7.
        int[] handles = new int[8];

        handles[0] = this.positionBuffer;
        handles[1] = this.colorBuffer;
        handles[2] = this.boneWeightBuffer;
        handles[3] = this.normalBuffer;
        handles[4] = this.texCoordBuffer;
        handles[5] = this.indexBuffer;
        handles[6] = this.boneIndexBuffer;
        handles[7] = this.vertexArray;

        gl.deleteVertexArrays(1, handles, 7);
        gl.deleteBuffers(7, handles, 0);

        // Zeroed handles let a later paint upload again.
        this.vertexArray = 0;
        this.boneIndexBuffer = 0;
        this.indexBuffer = 0;
        this.texCoordBuffer = 0;
        this.boneWeightBuffer = 0;
        this.normalBuffer = 0;
        this.colorBuffer = 0;
        this.positionBuffer = 0;

        // draw reads these tables, so it must not run on this mesh after disposal.
        this.groupInfo = null;
        this.groupIndices = null;
    }

    @Override
    public boolean equals(Object key) {
        boolean sameRef;

        if (key instanceof String) {
            String k = (String) key;
            sameRef = this.resourcePath.equals(k);
        } else if (key instanceof ModelMesh) {
            String otherPath = ((ModelMesh) key).resourcePath;
            sameRef = this.resourcePath.equals(otherPath);
        } else {
            sameRef = false;
        }
        return sameRef;
    }

    /**
     * The cache is charged the expanded vertex size, not memorySize.
     */
    @Override
    public int getMemory() {
        return this.totalBytes;
    }

    @Override
    public int hashCode() {
        return resourcePath.hashCode();
    }
}
