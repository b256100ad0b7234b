/*
 * Loads an effect module from a binary resource, keeps it in a 256 KB memory pool keyed by name,
 * and draws it. The resource holds a count of Descriptor records, then optional skeleton, mesh and
 * event names. render and renderBlend follow one pipeline: an optional pivot translation, view
 * culling, and bone matrices from one pose or from two poses blended by alpha. Then come a bounds
 * update, keyframe overrides through applyKeyframes, the mesh draw and the skeleton's event
 * render. applyKeyframes fills the static activeFrames and time that the following draw reads, so
 * it must run just before draw. load(String) stamps lastUsedFrame with the current generation, and
 * isDiscardable compares against that stamp.
 */
package engine;

import adapter.AdaIO;

import common.ActorBase;
import common.Descriptor;
import common.Link;
import common.MatrixCache;
import common.MemoryBuffer;
import common.MemoryC;
import common.ModelMesh;
import common.RenderPool;
import common.ScriptObj;
import common.Skeleton;
import common.StateHash;

import core.ObjVector;
import core.Vector2;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Effect模块
 *
 */
public final class EffectModule implements MemoryC {
    /** Descriptor数组 */
    public Descriptor frames[];
    /** 骨骼 */
    public String skeletonName;
    /** 动画 */
    public String animationName;
    /** 骨骼动画 */
    public String eventName;
    /** 编号 */
    public String moduleName;

    /** 上一次用到第几帧 */
    public int lastUsedFrame;

    /** 使用内存 */
    public int memorySize;
    /** 记忆池 */
    public static MemoryBuffer moduleCache = new MemoryBuffer("module", 256 * 1024, 256 * 1024);

    // 注册记忆池
    static {
        // Registering in the static initializer puts the pool into GsMMC when the class first
        // loads, before any load(String) call can put a module into it.
        GsMMC.appendBuffer(moduleCache);
    }

    /** 时间 */
    public static float time;
    /** 活动帧 */
    public static Descriptor[] activeFrames = new Descriptor[16];

    /**
     * 渲染
     *
     * @param id
     *            动画编号
     * @param frameIdx
     *            带小数帧
     * @param pivotX
     *            中心点
     * @param pivotY
     *            中心点
     * @param pivotZ
     *            中心点
     * @param matrixStack
     *            变换
     * @param eventFrameNum
     *            动画事件帧
     * @param animations
     *            动画序列
     * @param context
     *            脚本环境
     * @param methodName
     *            调用函数
     */
    public void render(int id, int frameIdx, float pivotX, float pivotY,
            float pivotZ, StateHash matrixStack, int eventFrameNum,
            ObjVector animations, ScriptObj context, String methodName) {
        // 判断状态
        if (!CommandRecorder.isActive()) {
            // Nothing is drawn outside an active command recording, so the method returns before
            // touching the mesh or skeleton.
            return;
        }

        // The matrix push is skipped when the pivot is the origin, and each later return pops only
        // when this flag is set, which keeps the matrix stack balanced.
        boolean transformed = pivotX != 0.0f || pivotY != 0.0f || pivotZ != 0.0f;

        // 变换
        if (transformed) {
            CommandRecorder.pushMatrix();
            CommandRecorder.translateTransform(pivotX, pivotY, pivotZ);
        }

        // Only frames[0] decides the icon case here and the bounds case below, so frames must hold
        // at least one Descriptor.
        boolean icon = frames[0].id == 3;

        // The mesh named by animationName comes from load(), and this one instance is used for
        // culling, bounds and drawing below.
        ModelMesh source = load();

        float[] boneMatrices = null;

        // 不是图标，提前剔除
        if (!icon && !source.isInView(null, -1)) {
            // A mesh out of view still has to undo the translation pushed above before returning.
            if (transformed) {
                CommandRecorder.popMatrix();
            }
            return;
        }

        // 骨骼
        Skeleton skeleton = getSkeleton();

        // 自动测试，if循环播放 当前道具长度 --> 从头开始
        if (CommandRecorder.autoTest && skeleton != null) {
            // In auto-test mode a looping module longer than one frame is pinned to frame 0 for
            // both the pose and the event frame, so the output does not depend on timing.
            if (skeleton.modules[id].looping
                    && skeleton.moduleLength(id) > 1) {
                frameIdx = 0;
                eventFrameNum = 0;
            }
        }

        // 骨骼矩阵
        if (skeleton != null) {
            // 轮廓状态
            if (skeleton.outline == true) {
                // In outline mode the skeleton is not posed, and the shared empty array goes to
                // bounds and draw in place of bone matrices.
                boneMatrices = Skeleton.emptyFloats;
            } else {
                // An id outside the skeleton's module table aborts the render, and the message
                // carries the resource name and id.
                if (id < 0 || id >= skeleton.modules.length) {
                    throw new EngineException("Skeleton update error " + skeleton.resourceName
                            + ":" + id);
                }

                boolean cache = false;
                int len = skeleton.moduleLength(id);

                // Caching is limited by module length: up to 96 frames for looping modules and 48
                // otherwise. For example, a non-looping module of 60 frames is always recomputed.
                // During the first 100 steps of game time caching is turned off whatever the
                // length.
                if (skeleton.modules[id].looping) {
                    cache = len <= 96;
                } else {
                    cache = len <= 48;
                }
                // 是否在前100帧游戏时间
                if (ActorBase.getCurrentStep() < 100)
                    cache = false;
                // getFrame fills the shared tmpVector. Its x, scaled by duration, becomes the
                // integer time cof at which the bones are posed, and its y, truncated, is the
                // cache slot of that pose. For example, duration 1000 and x 0.25 give cof 250.
                skeleton.getFrame(id, frameIdx, Skeleton.tmpVector);
                int cof = (int) (skeleton.duration * Skeleton.tmpVector.x);
                // ids records the module and frame last posed; renderBlend writes its second
                // pose's pair here instead.
                skeleton.ids[0] = id;
                skeleton.ids[1] = frameIdx;
                // 缓存命中
                if (cache && MatrixCache.fetch(skeleton.resourceName, id,
                        (int) Skeleton.tmpVector.y, Skeleton.matrixData)) {
                    // 直接使用缓存矩阵
                } else {
                    // 更新骨骼矩阵
                    for (int i = 0; i < skeleton.bones.length; i++) {
                        // All bones are posed at cof first, then updateMatrices fills
                        // Skeleton.matrixData, the array that is cached and drawn below.
                        skeleton.bones[i].computeMatrix(cof);
                    }

                    skeleton.updateMatrices();

                    // 更新缓存
                    if (cache) {
                        String resourceName = skeleton.resourceName;
                        int frame = (int) Skeleton.tmpVector.y;
                        float[] matrixData = Skeleton.matrixData;
                        MemoryBuffer buffer = MatrixCache.cache;
                        MatrixCache.CacheKey key = MatrixCache.lookupKey;
                        // The shared lookupKey is reused for each call. Its hash is the resource
                        // name's hash shifted left 8 bits plus the module id, so a name hash of 5
                        // and id 3 give 1283.
                        key.hash = (resourceName.hashCode() << 8) + id;
                        MatrixCache entry = (MatrixCache) buffer.get(key);
                        // A missing entry is created and put into MatrixCache.cache, so later
                        // calls for the same resource and module find it.
                        if (entry == null) {
                            entry = new MatrixCache(resourceName, id);
                            MatrixCache.cache.put(entry);
                        }
                        // Records the generation of last use for the entry, the way lastUsedFrame
                        // does for modules.
                        entry.lastUsed = GsManager.generation;
                        // 每根骨骼12个浮点数
                        if (entry.matrices[frame] == null) {
                            // Each bone takes 12 floats, so a 20-bone entry copies the first 240
                            // values of matrixData. A slot that is already filled is left as it
                            // is, so each pose is copied at most once per entry.
                            int size = entry.boneCount * 12;
                            float[] copy = new float[size];
                            System.arraycopy(matrixData, 0, copy, 0, size);
                            entry.matrices[frame] = copy;
                        }
                    }
                }

                // On a cache hit, fetch was handed matrixData to fill; on a miss it was
                // recomputed. Either way the pose lives in this shared static array and stays
                // valid only until the next skeleton is posed.
                boneMatrices = Skeleton.matrixData;
            }
        }

        // 计算边框
        if (frames[0].id == 1) {
            // Bounds use the first skeleton module's scaleIds when there is a skeleton, and the
            // mesh's own indices otherwise.
            short bounds[] = skeleton != null ? skeleton.modules[0].scaleIds
                    : source.indices;
            source.updateBounds(boneMatrices, bounds);
        }

        // 应用关键帧
        applyKeyframes(animations, eventFrameNum);

        // 绘制
        source.draw(findSlot(source, skeleton, id, frameIdx), boneMatrices,
                activeFrames, time);

        // 骨骼动画
        if (skeleton != null && eventName != null) {
            // The event render runs after the mesh draw with the same id and frame, and it
            // forwards the script context and method name.
            skeleton.render(eventName, id, frameIdx, matrixStack,
                    eventFrameNum, animations, context, methodName);
        }

        // 合并
        if (transformed) {
            // Pops the matrix pushed at the start, as the early-exit path does.
            CommandRecorder.popMatrix();
        }
    }

    /**
     * 获取动画 名字
     *
     * @return */
    public String getAnimationName() {
        // Prefers the event name. Otherwise it loads the skeleton and returns its rootName, and it
        // returns null when neither name is set.
        if (eventName != null) {
            return eventName;
        } else {
            if (skeletonName != null) {
                return getSkeleton().rootName;
            }
        }
        return null;
    }

    /**
     * 回收缓存
     */
    @Override
    public boolean isDiscardable() {
        // A module becomes discardable once the generation has moved past the one load(String)
        // last stamped on it.
        return lastUsedFrame < GsManager.generation;
    }

    /**
     * This function is used to act across two frames of animation.
     *
     * @param id0
     *            动画编号
     * @param frameA
     *            第一个动画帧
     * @param id1
     *            第二个动画编号
     * @param frameB
     *            第二个动画帧
     * @param alpha
     *            透明度
     * @param pivotX
     *            中点x坐标
     * @param pivotY
     *            中点y坐标
     * @param pivotZ
     *            中点Z坐标
     * @param matrixStack
     *            变换层次
     * @param targetFrame
     *            处理帧
     * @param animations
     *            动画序列
     * @param context
     *            脚本环境
     * @param key
     *            执行函数
     */
    public void renderBlend(int id0,
            int frameA,
            int id1,
            int frameB,
            float alpha,
            float pivotX,
            float pivotY,
            float pivotZ,
            StateHash matrixStack,
            int targetFrame,
            ObjVector animations,
            ScriptObj context,
            String key) {
        // 判断状态
        if (!CommandRecorder.isActive()) {
            return;
        }

        boolean transformed = pivotX != 0.0f || pivotY != 0.0f || pivotZ != 0.0f;

        // 变换
        if (transformed) {
            CommandRecorder.pushMatrix();
            CommandRecorder.translateTransform(pivotX, pivotY, pivotZ);
        }

        boolean icon = frames[0].id == 3;

        ModelMesh source = load();

        float[] boneMatrices = null;

        // 不是图标，提前剔除
        if (!icon && !source.isInView(null, -1)) {
            if (transformed) {
                CommandRecorder.popMatrix();
            }
            return;
        }

        // 骨骼
        Skeleton skeleton = getSkeleton();

        // 自动测试，if循环播放 当前道具长度 --> 从头开始
        if (CommandRecorder.autoTest && skeleton != null) {
            // Auto-test pinning checks only id0's module, but it zeroes both frames and the event
            // frame.
            if (skeleton.modules[id0].looping
                    && skeleton.moduleLength(id0) > 1) {
                frameB = 0;
                frameA = 0;
                targetFrame = 0;
            }
        }

        // 骨骼矩阵
        if (skeleton != null) {
            // 轮廓状态
            if (skeleton.outline == true) {
                boneMatrices = Skeleton.emptyFloats;
            } else {
                // Both module ids are checked, since two poses are sampled.
                if (id0 < 0 || id0 >= skeleton.modules.length) {
                    throw new EngineException("Skeleton update error " + skeleton.resourceName
                            + ":" + id0);
                }

                if (id1 < 0 || id1 >= skeleton.modules.length) {
                    throw new EngineException("Skeleton update error " + skeleton.resourceName
                            + ":" + id1);
                }

                // The two frames go into separate temporaries, tmpVector and tmpVector2, so the
                // second sample does not overwrite the first before the blend.
                skeleton.getFrame(id0, frameA, Skeleton.tmpVector);
                skeleton.getFrame(id1, frameB, Skeleton.tmpVector2);

                // Each pose gets its own integer time. For example, duration 1000 with x values
                // 0.2 and 0.5 gives cof0 200 and cof1 500.
                int cof0 = (int) (skeleton.duration * Skeleton.tmpVector.x);
                int cof1 = (int) (skeleton.duration * Skeleton.tmpVector2.x);

                // The second pose is recorded as current, and the draw slot and event render below
                // also use id1 and frameB.
                skeleton.ids[0] = id1;
                skeleton.ids[1] = frameB;

                // 更新骨骼矩阵
                for (int i = 0; i < skeleton.bones.length; i++) {
                    // Every bone mixes the two poses by alpha. The result is never written to
                    // MatrixCache, so blended poses are recomputed on each call.
                    skeleton.bones[i].blendMatrix(cof0, cof1, alpha);
                }

                skeleton.updateMatrices();

                boneMatrices = Skeleton.matrixData;
            }
        }

        // 计算边框
        if (frames[0].id == 1) {
            short bounds[] = skeleton != null ? skeleton.modules[0].scaleIds
                    : source.indices;
            source.updateBounds(boneMatrices, bounds);
        }

        // 应用关键帧
        applyKeyframes(animations, targetFrame);

        // 绘制
        source.draw(findSlot(source, skeleton, id1, frameB), boneMatrices,
                activeFrames, time);

        // 骨骼动画
        if (skeleton != null && eventName != null) {
            skeleton.render(eventName, id1, frameB, matrixStack,
                    targetFrame, animations, context, key);
        }

        // 合并
        if (transformed) {
            CommandRecorder.popMatrix();
        }

    }

    /**
     * Empties the module, matrix and skeleton pools together, then clears the skeleton pending
     * queue while holding that queue's monitor.
     */
    public static void releaseAll() {
        moduleCache.freeAll();
        MatrixCache.cache.freeAll();
        Skeleton.buffer.freeAll();
        // 清空队列
        synchronized (Skeleton.pendingQueue) {
            Skeleton.pendingQueue.clear();
        }
    }

    /**
     * Returns the pooled module for name, building and pooling it on a miss. A bare String key
     * works because equals and hashCode go by moduleName. Each call stamps the current generation,
     * so isDiscardable keeps the module for this generation.
     */
    public static EffectModule load(String name) {
        EffectModule m = (EffectModule) moduleCache.get(name);
        if (m == null) {
            m = new EffectModule(name);
            moduleCache.put(m);
        }
        m.lastUsedFrame = GsManager.generation;
        return m;
    }

    /** 临时点 */
    public static Vector2 tmpPoint = new Vector2();

    /**
     * Only a mesh with outlineIndices and a skeleton gets a slot: the truncated x that getFrame
     * writes into tmpPoint for this id and frame. Every other case passes -1 to draw.
     */
    public final int findSlot(ModelMesh mesh, Skeleton skeleton, int id, int frameIdx) {
        if (mesh.outlineIndices != null && skeleton != null) {
            skeleton.getFrame(id, frameIdx, tmpPoint);
            return (int) tmpPoint.x;
        }

        return -1;
    }

    /**
     * Applies the first animation entry whose Link has a ref and either no name or a name hashing
     * like moduleName. It builds draw Descriptors from the batch pool with that entry's overrides,
     * then sets time and the texture slots. With no matching entry, every frame is copied
     * unchanged.
     */
    public final void applyKeyframes(ObjVector animations, int targetFrame) {
        double dec = 0.0;
        boolean success = false;
        // The FramesPerSecond script value divides the elapsed frames in the time formula at the
        // end.
        double adecline = ScriptVars.getScriptNum("FramesPerSecond");

        if (animations != null) {
            for (int j = 0, n = animations.size(); j < n; j++) {
                ScriptObj o = (ScriptObj) animations.get(j);
                Link link = (Link) o.value;

                // An entry without a ref is skipped entirely and cannot count as a match.
                if (link.ref == null) {
                    continue;
                }

                // A null link name matches every module; otherwise the name must hash like
                // moduleName.
                if (link.name != null
                        && moduleName.hashCode() != link.name.hashCode()) {
                    continue;
                }

                int i = 0;

                for (; i < frames.length; i++) {
                    // Each frame is first seeded into activeFrames unchanged, so a frame left out
                    // by the part filter is drawn from the module's own Descriptor.
                    Descriptor cur = activeFrames[i] = frames[i];
                    String id = cur.label;
                    boolean contained = true;

                    // 是否在索引中
                    if (link.otherParts != null) {
                        // 排除列表中的不处理
                        for (int k = 0; k < link.otherParts.length; k++) {
                            // otherParts is an exclusion list: a label hashing like any of its
                            // entries is left unmodified. When otherParts is set, parts is
                            // ignored.
                            if (id.hashCode() == link.otherParts[k]
                                    .hashCode()) {
                                contained = false;
                                break;
                            }
                        }
                    } else if (link.parts != null) {
                        // parts is an inclusion list: only labels hashing like one of its entries
                        // are modified. With neither list set, every frame is modified.
                        contained = false;
                        for (int k = 0; k < link.parts.length; k++) {
                            if (id.hashCode() == link.parts[k].hashCode()) {
                                contained = true;
                                break;
                            }
                        }
                    }

                    // 是再找到关键帧
                    if (contained) {
                        RenderPool pool = CommandRecorder.currentBatch;
                        // Takes the next Descriptor from the current batch pool and advances
                        // drawableIndex, so each modified frame uses one pool slot per render. The
                        // edits go to that copy and leave the module's Descriptor as loaded.
                        Descriptor drawFrame = pool.slots[pool.drawableIndex++];
                        drawFrame.copyFrom(frames[i]);
                        ObjVector ary = link.ref.getAry();
                        for (int k = 0, s = ary.size(); k < s; k++) {
                            ScriptObj obj = (ScriptObj) ary.get(k);
                            // An element of type 0 leaves its field as copied, so a script can
                            // override only some fields.
                            if (obj.type == 0) {
                                continue;
                            }

                            // The element index picks the field: 0 is id, 1 is label, 2 to 4 are
                            // the sizes, 5 to 9 are the names, 10 is flagCount, 11 and 12 are
                            // scale, and 13 to 16 are the offsets. Indices past 16 are ignored.
                            switch (k) {
                            case 0:
                                drawFrame.id = obj.getNum();
                                break;
                            case 1:
                                drawFrame.label = (String) obj.value;
                                break;
                            case 2:
                                drawFrame.sizeA = obj.getNum();
                                break;
                            case 3:
                                drawFrame.sizeB = obj.getNum();
                                break;
                            case 4:
                                drawFrame.sizeC = obj.getNum();
                                break;

                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                                // Index 5 maps to names[0] up to index 9 to names[4]; these are
                                // the texture names resolved at the end.
                                drawFrame.names[k - 5] = drawFrame.stringOf(obj);
                                break;
                            case 10:
                                drawFrame.flagCount = obj.getNum();
                                break;

                            case 11:
                                drawFrame.scaleX = obj.getDec();
                                break;
                            case 12:
                                drawFrame.scaleY = obj.getDec();
                                break;
                            case 13:
                                drawFrame.offsets[0] = obj.getDec();
                                break;
                            case 14:
                                drawFrame.offsets[1] = obj.getDec();
                                break;
                            case 15:
                                drawFrame.offsets[2] = obj.getDec();
                                break;
                            case 16:
                                drawFrame.offsets[3] = obj.getDec();
                                break;
                            }
                        }

                        // set up
                        activeFrames[i] = drawFrame;
                    }
                }

                success = true;
                // Elapsed frames are counted from the link's index, so target 130 with index 100
                // gives 30. The break stops after this first matching entry.
                dec = targetFrame - link.index;
                break;
            }
        }

        if (!success) {
            // With no match, every frame is copied into a pool slot, so each one uses a slot and
            // time counts from frame 0.
            for (int i = 0; i < frames.length; i++) {
                Descriptor cur = activeFrames[i] = frames[i];
                RenderPool pool = CommandRecorder.currentBatch;
                Descriptor drawFrame = pool.slots[pool.drawableIndex++];
                drawFrame.copyFrom(cur);
                activeFrames[i] = drawFrame;
            }

            dec = targetFrame;
        }

        // time is dec times 0.01 divided by the frames-per-second value, wrapped below 100. For
        // example, 300 elapsed frames at 30 give 0.1.
        time = (float) (dec * 0.01f / adecline) % 100;

        // 加载贴图
        for (int i = 0, len = frames.length; i < len; i++) {
            Descriptor cur = activeFrames[i];
            // Each of the five names is resolved through SpriteImage.acquire, and a null name
            // clears its slot, so a reused pool Descriptor keeps no texture from an earlier use.
            for (int t = 0; t < 5; t++) {
                String texture = cur.names[t];
                cur.slots[t] = texture != null ? SpriteImage.acquire(texture) : null;
            }
        }
    }

    /**
     * 根据名称加载
     *
     * @param name
     *            模块名称
     */
    public EffectModule(String name) {
        // Reads a short frame count, then that many Descriptor records. Then come a flag-prefixed
        // UTF skeleton name and a flag-prefixed UTF mesh name, and, only if bytes remain, a
        // flag-prefixed event name.
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new BufferedInputStream(
                    AdaIO.getResourceContent(name)));

            frames = new Descriptor[dis.readShort()];
            for (int i = 0; i < frames.length; i++) {
                // The bytes used by each Descriptor are measured by the drop in available(). For
                // example, 200 before and 152 after add 48 to memorySize.
                int startAvailable = dis.available();
                frames[i] = new Descriptor(dis);
                memorySize += startAvailable - dis.available();
            }
            if (dis.readBoolean()) {
                skeletonName = dis.readUTF();
            }
            if (dis.readBoolean()) {
                animationName = dis.readUTF();
            }
            // The event name may be absent at the end of the stream, and the module still loads.
            if (dis.available() > 0) {
                if (dis.readBoolean()) {
                    eventName = dis.readUTF();
                }
            }

            // A fixed 128 is added to the descriptor bytes before memorySize is charged to GsMMC.
            memorySize += 128;

            dis.close();

            // moduleName is set only after a full parse; equals and hashCode depend on it.
            moduleName = name;

            // 申请到内存池
            GsMMC.applyMemory(memorySize);
        } catch (Exception e) {
            // On any failure the stream is closed, the cause is printed and an EngineException is
            // thrown, so load(String) never pools a half-built module.
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ex) {
                }
            }
            e.printStackTrace(System.out);
            throw new EngineException("Don't load module " + name);
        }
    }

    /**
     * 加载Mesh
     *
     * @return ModelMesh
     */
    public ModelMesh load() {
        return animationName != null ? ModelMesh.load(animationName) : null;
    }

    /**
     * 获取属性
     *
     * @return Skeleton
     */
    public Skeleton getSkeleton() {
        // Returns null when the module names no skeleton; render and renderBlend then skip posing
        // and the event render.
        return skeletonName != null ? Skeleton.load(skeletonName) : null;
    }

    @Override
    public void dispose() {
        // Drops references and returns memorySize to GsMMC. Zeroing it means a second dispose
        // frees nothing more.
        frames = null;
        skeletonName = null;
        animationName = null;
        GsMMC.freeMemory(memorySize);
        memorySize = 0;
    }

    @Override
    public boolean equals(Object obj) {
        // This accepts another module or a bare String name, so moduleCache can be searched by
        // name. The names are compared in full. Any other type throws ClassCastException.
        return moduleName.equals(obj instanceof EffectModule ? ((EffectModule) obj).moduleName
                : (String) obj);
    }

    @Override
    public int getMemory() {
        return memorySize;
    }

    @Override
    public int hashCode() {
        // Hashes moduleName, as equals compares it, so a pooled module and its bare name String
        // share a hash.
        return moduleName.hashCode();
    }

}
