/*
 * Loads skeletal animation resources, caches them by resource name in a shared MemoryBuffer, and
 * turns sampled bone poses into per-bone matrices that position linked composites while rendering.
 * load returns the cached instance or reads either a full skeleton, with modules and bones
 * carrying quantized keys, or an outline that holds only module timing. computeMatrix and
 * blendMatrix read the parent's worldMatrix, so bones must be evaluated parent first;
 * updateMatrices then packs the results into the static matrixData, and render reads them back and
 * draws each linked composite under its bone's matrix. Every scratch value is static and shared by
 * all instances, so it lasts only until the next sampling or render call.
 */
package common;

import adapter.AdaIO;

import core.HashMap;
import core.Matrix4;
import core.NumObj;
import core.ObjQueue;
import core.ObjVector;
import core.Quaternion;
import core.Vector2;

import engine.CommandRecorder;
import engine.Composite;
import engine.EngineException;
import engine.GsMMC;
import engine.GsManager;
import engine.ScriptVars;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class Skeleton implements MemoryC
{
    /**
     * Holds loaded skeletons; because hashCode and equals follow the resource name, a plain String
     * finds its Skeleton.
     */
    public static MemoryBuffer buffer;
    /**
     * Skeleton whose render is in progress, restored on exit so nested composite renders see their
     * own owner.
     */
    public static Skeleton current;
    /**
     * Every access takes this queue's own monitor.
     */
    public static ObjQueue pendingQueue = new ObjQueue();
    // 12 floats per bone, in the layout written by Matrix4.toGLArray
    public static float[] matrixData = new float[3060];
    public static Quaternion tmpRotation = new Quaternion();
    public static Quaternion tmpRotation2 = new Quaternion();
    public static Quaternion tmpRotation3 = new Quaternion();
    public static Link tmpLookup = new Link();
    public static Matrix4 tmpMatrix = new Matrix4();
    public static Matrix4 tmpMatrix2 = new Matrix4();
    public static Matrix4 tmpMatrix3 = new Matrix4();
    public static Matrix4 tmpMatrix4 = new Matrix4();
    public static Vector2 tmpVector = new Vector2();
    public static Vector2 tmpVector2 = new Vector2();
    public static float[] tmpKey = new float[4];
    public static float[] tmpKey2 = new float[4];
    public static float emptyFloats[] = new float[0];
    public static ObjVector tmpObjVector = new ObjVector();
    public static NumObj tmpNum = new NumObj(0);
    /**
     * Trail sampling state (ParticleEmitter): the module cursor of the current link, the bone
     * chain from the linked bone to the root, the link's model-view undone and redone, and the
     * bone's transform at the sampled time. They persist between the steps of one trail fill.
     */
    public static Vector2 frameCursor = new Vector2();
    public static ObjVector boneChain = new ObjVector();
    public static Matrix4 viewTransform = new Matrix4();
    public static Matrix4 boneTransform = new Matrix4();
    public String resourceName;
    public String rootName;
    public boolean outline;
    public Bone[] bones;
    public SkeletonModule[] modules;
    /**
     * Bone index to that bone's matrix, rebuilt from matrixData on each render; keys are stored as
     * fresh NumObj because tmpNum is reused for lookups.
     */
    public HashMap matrixMap = new HashMap();
    public float duration;
    public int lastUsedFrame;
    /**
     * render writes slot 2 with the current bone index and clears slot 3 to -1.
     */
    public int[] ids = new int[4];
    public int memory;

    @Override
    public boolean isDiscardable()
    {
        return lastUsedFrame < GsManager.generation;
    }

    public void render(String name, int ikey, int weight, StateHash state, int satiety, ObjVector objVector, ScriptObj scriptObj, String funcName)
    {
        if (this.outline)
            return;
        // tracks holds pairs of bone index and link id.
        short[] array = this.modules[ikey].tracks;
        for (int iz = 0; iz < array.length; iz += 2)
        {
            short i = array[iz];
            // Negative bone indices have no matrix and are skipped here.
            if (i < 0)
                continue;
            Matrix4 _transform = (Matrix4)matrixMap.get(tmpNum.setValue(i));
            if (_transform == null)
            {
                _transform = new Matrix4();
                matrixMap.put(new NumObj(i), _transform);
            }
            // Each bone's 12 floats form three groups of four: a column of the 3x3 part followed
            // by one translation component; the bottom row is filled as 0,0,0,1.
            int idx = i * 12;
            _transform.m00 = matrixData[idx + 0];
            _transform.m10 = matrixData[idx + 1];
            _transform.m20 = matrixData[idx + 2];
            _transform.m30 = 0;
            _transform.m01 = matrixData[idx + 4];
            _transform.m11 = matrixData[idx + 5];
            _transform.m21 = matrixData[idx + 6];
            _transform.m31 = 0;
            _transform.m02 = matrixData[idx + 8];
            _transform.m12 = matrixData[idx + 9];
            _transform.m22 = matrixData[idx + 10];
            _transform.m32 = 0;
            _transform.m03 = matrixData[idx + 3];
            _transform.m13 = matrixData[idx + 7];
            _transform.m23 = matrixData[idx + 11];
            _transform.m33 = 1;
            // bindPose was inverted at load, so inverting a copy restores the bind pose and
            // cancels the factor updateMatrices applied, leaving the bone's world transform when
            // matrixData came from updateMatrices.
            tmpMatrix3.fromMatrix(bones[i].bindPose);
            _transform.mul(tmpMatrix3.invert());
        }

        Skeleton tmpSkeleton = current;
        current = this;
        for (int i = 0; i < array.length; i += 2)
        {
            short boneIndex = array[i + 0];
            int linkId = array[i + 1];
            int linkWeight = weight;
            if (linkId < 0)
            {
                // A negative link id is decoded and weighted by satiety instead: -5 gives link 3.
                linkId = -linkId - 2;
                linkWeight = satiety;
            }
            // An explicit name overrides rootName; a null resolved name means the link does not
            // apply.
            Link.resolveLink(name != null ? name : rootName, linkId, objVector, tmpLookup);
            if (tmpLookup.name == null)
                continue;
            // pendingReset is cleared for the duration of this link and put back afterwards, so
            // the outer state survives the nested render.
            boolean savedReset = CommandRecorder.pendingReset;
            CommandRecorder.pendingReset = false;
            CommandRecorder.pushMatrix();
            if (boneIndex >= 0)
            {
                // tmpMatrix keeps the view matrix before this bone's transform is applied and
                // tmpMatrix2 the result.
                tmpMatrix.fromMatrix(CommandRecorder.currentPass.cachedViewMatrix);
                CommandRecorder.currentPass.cachedViewMatrix.mul((Matrix4)matrixMap.get(tmpNum.setValue(boneIndex)));
                tmpMatrix2.fromMatrix(CommandRecorder.currentPass.cachedViewMatrix);
                this.ids[2] = boneIndex;
                this.ids[3] = -1;
            } else
            {
                // Reassigns the parameter, so later links in this loop also see the new value.
                satiety = linkWeight;
            }
            String linkName = tmpLookup.name;
            int linkType = tmpLookup.type;
            boolean handled = false;
            if (funcName != null)
            {
                // Reuses the shared argument array: slot 0 and slot 2 get the link type, slot 1
                // the link name and slot 3 the caller's object.
                ScriptObj args = ActorBase.defaultArray;
                {
                    args.getAVal(0).setNum(linkType);
                    args.getAVal(1).setStr(linkName);
                    args.getAVal(2).setNum(linkType);
                    args.getAVal(3).set(scriptObj);
                }
                ScriptObj result = CommandRecorder.invokeScript(funcName, args);
                // A true result means the script drew the link, and the composite render is
                // skipped.
                handled = result.checkBol();
            }

            if (!handled)
            {
                Composite composite = Composite.load(tmpLookup.name);
                // The bone index is pushed on state only for the nested render and popped straight
                // after.
                state.push(boneIndex);
                composite.render(tmpLookup.type, linkWeight, state, satiety, 1, tmpLookup.linkChildren, null, null);
                state.pop();
            }

            CommandRecorder.popMatrix();
            CommandRecorder.pendingReset = savedReset;
        }

        current = tmpSkeleton;
    }

    public static Skeleton load(String resource)
    {
        {
            Skeleton skeleton = (Skeleton)buffer.get(resource);
            if (skeleton == null)
            {
                {
                    // An existing resource loads in full; otherwise the outline constructor is
                    // used.
                    if (AdaIO.resourceIsExist(resource, false))
                        skeleton = new Skeleton(resource);
                    else
                        skeleton = new Skeleton(resource, true);
                }
                buffer.put(skeleton);
                // The new entry's memory is charged only on a cache miss.
                GsMMC.applyMemory(skeleton.memory);
            }

            // Stamping the current generation keeps the entry from being discardable this
            // generation.
            skeleton.lastUsedFrame = GsManager.generation;
            return skeleton;
        }
    }

    public Skeleton(String resource)
    {
        DataInputStream stream = null;
        try
        {
            stream = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(resource)));
            Toolkit.logResource(resource);
            // Format: optional root name, module count and modules, bone count and bones, then
            // duration.
            this.rootName = stream.readBoolean() ? stream.readUTF() : null;
            short moduleCount = stream.readShort();
            this.modules = new SkeletonModule[moduleCount];
            for (short i = 0; i < moduleCount; i++)
            {
                this.modules[i] = new SkeletonModule(stream);
                // Each module counts as a fixed 128 bytes.
                this.memory += 128;
            }

            short numBones = stream.readShort();
            this.bones = new Bone[numBones];
            for (short i = 0; i < numBones; i++)
            {
                Bone bone = new Bone(stream);
                this.bones[i] = bone;
                this.memory += bone.byteSize;
            }

            // Inversion waits until all bones are read, because each Bone constructor builds its
            // bind pose from its parent's uninverted one.
            for (short i = 0; i < numBones; i++)
            {
                this.bones[i].bindPose.invert();
            }

            this.duration = stream.readFloat();
            stream.close();
            resourceName = resource;
        } catch (Exception e)
        {
            // Any read failure closes the stream and surfaces as an EngineException naming the
            // resource.
            closeQuietly(stream);
            e.printStackTrace(System.out);
            throw new EngineException("Don't load skeleton " + resource);
        }
    }

    public Skeleton(String resource, boolean outline)
    {
        DataInputStream stream = null;
        try
        {
            stream = new DataInputStream(new BufferedInputStream(AdaIO.getResourceContent(resource)));
            this.rootName = stream.readBoolean() ? stream.readUTF() : null;
            // Outline data has no bones; its memory figure is read from the stream instead of
            // being computed.
            this.modules = new SkeletonModule[stream.readShort()];
            {
                {
                    for (int i = 0; i < this.modules.length; i++)
                    {
                        this.modules[i] = new SkeletonModule(stream, true);
                    }

                }
            }
            this.duration = stream.readFloat();
            this.memory = stream.readInt();
            // Marks the skeleton so render returns at once.
            this.outline = true;
            stream.close();
            Toolkit.loadResource(resource);
            resourceName = resource;
        } catch (Exception e)
        {
            closeQuietly(stream);
            e.printStackTrace(System.out);
            throw new EngineException("Don't load skeleton outline " + resource);
        }
    }

    private static void closeQuietly(DataInputStream stream)
    {
        if (stream == null)
            return;
        try
        {
            stream.close();
        } catch (IOException e)
        {
        }
    }

    public static Bone[] bonesOf(Skeleton skele)
    {
        return skele.bones;
    }

    public static void clearAll()
    {
        Skeleton.buffer.freeAll();
        synchronized (pendingQueue)
        {
            pendingQueue.clear();
        }
    }

    public static void releaseDiscarded()
    {
        synchronized (pendingQueue)
        {
            // Each queued skeleton replaces any buffered entry with the same name, is charged to
            // GsMMC and is marked used this generation.
            while (pendingQueue.size() > 0)
            {
                {
                    Skeleton skeleton = (Skeleton)pendingQueue.removeFirst();
                    Skeleton.buffer.del(skeleton.resourceName);
                    Skeleton.buffer.put(skeleton);
                    GsMMC.applyMemory(skeleton.memory);
                    skeleton.lastUsedFrame = GsManager.generation;
                }
            }

        }
    }

    public static void init()
    {
        // Zero means the setting is absent, giving 8192 KB.
        int size = (ScriptVars.getScriptNum("SkeletonMemory") == 0 ? 8192 : ScriptVars.getScriptNum("SkeletonMemory")) * 1024;
        GsMMC.appendBuffer(Skeleton.buffer = new MemoryBuffer("skeleton", size / 2, size));
    }

    public int moduleLength(int module)
    {
        // Out-of-range modules report zero length instead of throwing.
        if ((module < 0) || (module >= this.modules.length))
        {
            return 0;
        }

        return modules[module].endFrame - modules[module].startFrame;
    }

    public void getFrame(int module, int key, Vector2 vector)
    {
        if ((module < 0) || (module >= this.modules.length))
        {
            throw new EngineException("Module index error " + this.resourceName + ":" + module);
        }

        SkeletonModule moduleData = this.modules[module];
        int startFrame = moduleData.startFrame;
        int endFrame = moduleData.endFrame;
        int delta = endFrame - startFrame;
        // key is in hundredths of a frame; the small offset lifts a product that rounds just below
        // a whole number so truncation still yields that frame.
        float time = key * 0.01f + 1e-006f;
        int frame = (int)time;
        float f = time - frame;
        // Example, start 10, end 14: key 250 gives frame 2, f 0.5, x 12.5, y 2; key 550 looping
        // wraps to frame 1, x 11.5, y 1; not looping it holds at x 14, y 3.
        int frameIndex = endFrame;
        int m = startFrame + frame;
        if (m >= endFrame)
        {
            if ((moduleData.looping) && (endFrame > startFrame))
            {
                frame %= delta;
                frameIndex = startFrame + frame;
            } else
            {
                frame = delta - 1;
                f = 0;
            }

        } else
        {
            frameIndex = m;
        }

        // A one-frame module always returns its start frame with no fraction.
        if (delta == 1)
        {
            vector.x = startFrame;
            vector.y = 0;
        } else
        {
            vector.x = frameIndex + f;
            vector.y = frame;
        }
    }

    public int boneCount()
    {
        return this.bones.length;
    }

    @Override
    public void dispose()
    {
        modules = null;
        bones = null;
        GsMMC.freeMemory(memory);
        memory = 0;
    }

    public final void updateMatrices()
    {
        // Bone i lands at i*12, the index render reads back; 3060 floats fit 255 bones.
        int offset = 0;
        for (int i = 0; i < bones.length; i++)
        {
            tmpMatrix3.fromMatrix(this.bones[i].worldMatrix);
            // bindPose holds the inverted bind pose here, so this is world times inverse bind.
            tmpMatrix3.mul(this.bones[i].bindPose);
            tmpMatrix3.toGLArray(matrixData, offset);
            offset += 12;
        }

    }

    @Override
    public boolean equals(Object o)
    {
        // Accepts either a Skeleton or a resource name String. The names are compared in full;
        // any other object is not equal.
        String comString = (o instanceof Skeleton) ? ((Skeleton)o).resourceName : (o instanceof String) ? (String)o : null;
        return comString != null && resourceName.equals(comString);
    }

    @Override
    public int getMemory()
    {
        return memory;
    }

    @Override
    public int hashCode()
    {
        // Equals the resource name's hash, so lookups by String and by Skeleton land together.
        return resourceName.hashCode();
    }

    public final class SkeletonModule
    {
        public short[] translationIds;
        public short[] rotationIds;
        public short[] scaleIds;
        /**
         * Pairs of bone index and link id consumed by render; the outline constructor leaves this
         * null.
         */
        public short[] tracks;
        public int startFrame;
        public int endFrame;
        public boolean looping;

        public SkeletonModule(DataInputStream stream) throws IOException
        {
            short count = stream.readShort();
            translationIds = new short[count];
            for (int i = 0; i < count; i++)
            {
                translationIds[i] = stream.readShort();
            }

            count = stream.readShort();
            rotationIds = new short[count];
            for (int i = 0; i < count; i++)
            {
                rotationIds[i] = stream.readShort();
            }

            count = stream.readShort();
            scaleIds = new short[count];
            for (int i = 0; i < count; i++)
            {
                scaleIds[i] = stream.readShort();
            }

            count = stream.readShort();
            tracks = new short[count];
            for (int i = 0; i < count; i++)
            {
                tracks[i] = stream.readShort();
            }

            startFrame = stream.readShort();
            endFrame = stream.readShort();
            looping = stream.readBoolean();
        }

        public SkeletonModule(DataInputStream stream, boolean outline) throws IOException
        {
            // Outline modules store scale ids before translation ids and have no tracks.
            short count = stream.readShort();
            this.scaleIds = new short[count];
            for (int i = 0; i < count; i++)
            {
                this.scaleIds[i] = stream.readShort();
            }

            count = stream.readShort();
            this.translationIds = new short[count];
            for (int i = 0; i < count; i++)
            {
                this.translationIds[i] = stream.readShort();
            }

            this.startFrame = stream.readShort();
            this.endFrame = stream.readShort();
            this.looping = stream.readBoolean();
            this.rotationIds = new short[0];
        }
    }


    public final class Bone
    {
        public float[] positionKeys;
        public float[] rotationKeys;
        public float[] scaleKeys;
        public int parent;
        public Matrix4 bindPose = new Matrix4();
        public Matrix4 localMatrix = new Matrix4();
        public Matrix4 worldMatrix = new Matrix4();

        public int byteSize;

        public final void sampleRotation(float key)
        {
            // Rotation keys are 5 floats: time and four quaternion components; the result is left
            // in tmpRotation.
            int keyIndex = findKey(this.rotationKeys, 5, key);
            if (keyIndex >= 0)
            {
                tmpRotation.set(this.rotationKeys[keyIndex + 1], this.rotationKeys[keyIndex + 2], this.rotationKeys[keyIndex + 3], this.rotationKeys[keyIndex + 4]);
                return;
            }

            // Between keys, keyB is the first later key and keyA the one before it. For times 0,
            // 10 and 20 with key 15, keyB is 8, keyA is 4 and t is 0.5.
            int keyB = Math.min(this.rotationKeys.length - 5, -keyIndex);
            int keyA = keyB - 5;
            float t = (key - this.rotationKeys[keyA]) / (this.rotationKeys[keyB] - this.rotationKeys[keyA]);
            tmpRotation.set(this.rotationKeys[keyA + 1], this.rotationKeys[keyA + 2], this.rotationKeys[keyA + 3], this.rotationKeys[keyA + 4]);
            tmpRotation3.set(this.rotationKeys[keyB + 1], this.rotationKeys[keyB + 2], this.rotationKeys[keyB + 3], this.rotationKeys[keyB + 4]);
            tmpRotation.nlerp(tmpRotation3, t);
        }

        public final void sampleScale(float key)
        {
            // Scale keys are 4 floats, time then x, y, z; the result is left in tmpKey.
            int keyIndex = findKey(this.scaleKeys, 4, key);
            if (keyIndex >= 0)
            {
                tmpKey[0] = this.scaleKeys[keyIndex + 1];
                tmpKey[1] = this.scaleKeys[keyIndex + 2];
                tmpKey[2] = this.scaleKeys[keyIndex + 3];
                return;
            }

            // Same bracketing as rotation with a stride of 4: times 0, 10, 20 and key 5 give keyB
            // 4, keyA 0, t 0.5.
            int keyB = Math.min(this.scaleKeys.length - 4, -keyIndex);
            int keyA = keyB - 4;
            float t = (key - this.scaleKeys[keyA]) / (this.scaleKeys[keyB] - this.scaleKeys[keyA]);
            lerpKey(this.scaleKeys, keyA, keyB, t);
        }

        public final void samplePosition(float key)
        {
            int keyIndex = findKey(this.positionKeys, 4, key);
            if (keyIndex >= 0)
            {
                tmpKey[0] = this.positionKeys[keyIndex + 1];
                tmpKey[1] = this.positionKeys[keyIndex + 2];
                tmpKey[2] = this.positionKeys[keyIndex + 3];
                return;
            }

            int keyB = Math.min(this.positionKeys.length - 4, -keyIndex);
            int keyA = keyB - 4;
            float t = (key - this.positionKeys[keyA]) / (this.positionKeys[keyB] - this.positionKeys[keyA]);
            lerpKey(this.positionKeys, keyA, keyB, t);
        }

        public void computeMatrix(float key)
        {
            // Empty key lists leave their part of the matrix unset; findKey is never called on
            // them.
            this.worldMatrix.loadIdentity();
            if (this.positionKeys.length > 0)
            {
                samplePosition(key);
                this.worldMatrix.setTranslation(tmpKey[0], tmpKey[1], tmpKey[2]);
            }

            if (this.rotationKeys.length > 0)
            {
                sampleRotation(key);
                this.worldMatrix.setRotation(tmpRotation);
            }

            if (this.scaleKeys.length > 0)
            {
                sampleScale(key);
                this.worldMatrix.scale(tmpKey[0], tmpKey[1], tmpKey[2]);
            }

            // Combines the local matrix with the animated transform and then with the parent's
            // world matrix, which must already hold this key's pose.
            this.localMatrix.mul(this.worldMatrix, this.worldMatrix);
            if (this.parent != -1)
            {
                Skeleton.bonesOf(Skeleton.this)[this.parent].worldMatrix.mul(this.worldMatrix, this.worldMatrix);
            }

        }

        public final void lerpKey(float[] array, int keyA, int keyB, float t)
        {
            tmpKey[0] = array[keyA + 1] * (1 - t) + array[keyB + 1] * t;
            tmpKey[1] = array[keyA + 2] * (1 - t) + array[keyB + 2] * t;
            tmpKey[2] = array[keyA + 3] * (1 - t) + array[keyB + 3] * t;
        }

        public void blendMatrix(float keyA, float keyB, float t)
        {
            float inverse = 1 - t;
            this.worldMatrix.loadIdentity();
            if (this.positionKeys.length > 0)
            {
                samplePosition(keyA);
                // The sample is copied out because the next samplePosition overwrites tmpKey.
                tmpKey2[0] = tmpKey[0];
                tmpKey2[1] = tmpKey[1];
                tmpKey2[2] = tmpKey[2];
                samplePosition(keyB);
                // t weights the keyA sample: t 0 gives keyB's pose, t 1 keyA's, and t 0.25 mixes a
                // quarter of keyA with three quarters of keyB.
                this.worldMatrix.setTranslation(tmpKey[0] * inverse + tmpKey2[0] * t, tmpKey[1] * inverse + tmpKey2[1] * t, tmpKey[2] * inverse + tmpKey2[2] * t);
            }

            if (this.rotationKeys.length > 0)
            {
                sampleRotation(keyA);
                // Copied for the same reason: the next sample overwrites tmpRotation.
                tmpRotation2.set(tmpRotation);
                sampleRotation(keyB);
                tmpRotation.nlerp(tmpRotation2, t);
                this.worldMatrix.setRotation(tmpRotation);
            }

            if (this.scaleKeys.length > 0)
            {
                sampleScale(keyA);
                tmpKey2[0] = tmpKey[0];
                tmpKey2[1] = tmpKey[1];
                tmpKey2[2] = tmpKey[2];
                sampleScale(keyB);
                this.worldMatrix.scale(tmpKey[0] * inverse + tmpKey2[0] * t, tmpKey[1] * inverse + tmpKey2[1] * t, tmpKey[2] * inverse + tmpKey2[2] * t);
            }

            this.localMatrix.mul(this.worldMatrix, this.worldMatrix);
            if (this.parent != -1)
            {
                Skeleton.bonesOf(Skeleton.this)[this.parent].worldMatrix.mul(this.worldMatrix, this.worldMatrix);
            }

        }

        // Binary search over keys of 'offset' floats each; returns the key's index,
        // or the negated index of the first later key when there is no exact match.
        public final int findKey(float[] array, int offset, float key)
        {
            // Key times sit at every offset-th float and must ascend; an empty array would return
            // -offset, so callers check length first.
            int lows = 0;
            int heighs = (array.length / offset) - 1;
            while (heighs >= lows)
            {
                int mid = ((heighs - lows) >> 1) + lows;
                float keyTime = array[mid * offset + 0];
                if (key == keyTime)
                {
                    return mid * offset;
                }

                if (key > keyTime)
                {
                    lows = mid + 1;
                } else
                {
                    heighs = mid - 1;
                }

            }

            // A key earlier than the first key returns 0, which callers treat as an exact hit on
            // the first key, so sampling clamps there. A key past the last one returns the last
            // key the same way, so sampling holds it.
            return lows * offset >= array.length ? array.length - offset : -lows * offset;
        }

        public Bone(DataInputStream stream) throws IOException
        {
            // A parent index of -1 marks a root; any other parent must appear earlier in the file,
            // since its bind pose is read here.
            this.parent = stream.readShort();
            this.localMatrix.setTranslation(stream.readFloat(), stream.readFloat(), stream.readFloat());
            this.localMatrix.setRotation(stream.readFloat(), stream.readFloat(), stream.readFloat());
            this.localMatrix.setScale(stream.readFloat(), stream.readFloat(), stream.readFloat());
            if (this.parent != -1)
            {
                // Parent bind pose times local gives this bone's bind pose, still uninverted at
                // this point.
                Skeleton.bonesOf(Skeleton.this)[this.parent].bindPose.mul(this.localMatrix, this.bindPose);
            } else
            {
                this.bindPose.fromMatrix(this.localMatrix);
            }

            // Per-axis base and step dequantize the stored shorts: base 1.0, step 0.01 and a short
            // of 50 give 1.5.
            float[] base = new float[3];
            float[] step = new float[3];
            for (int i = 0; i < 3; i++)
            {
                base[i] = stream.readFloat();
                step[i] = stream.readFloat();
            }

            short keyCount = stream.readShort();
            this.positionKeys = new float[keyCount * 4];
            for (int i = 0, j = 0; i < keyCount; i++)
            {
                // Times are unsigned shorts doubled, so 0xFFFF becomes 131070.
                this.positionKeys[j] = (stream.readShort() & 0xFFFF) * 2;
                j++;
                for (int k = 0; k < 3; k++, j++)
                {
                    this.positionKeys[j] = base[k] + step[k] * stream.readShort();
                }

            }

            this.rotationKeys = new float[stream.readShort() * 5];
            for (int j = 0; j < this.rotationKeys.length;)
            {
                this.rotationKeys[j] = (stream.readShort() & 0xFFFF) * 2;
                j++;
                for (int k = 0; k < 4; k++, j++)
                {
                    // Scaling by 1/32767 maps the full short range onto about -1 to 1.
                    this.rotationKeys[j] = stream.readShort() * 3.051851e-05f;
                }

            }

            // Scale keys use their own base and step pairs.
            for (int i = 0; i < 3; i++)
            {
                base[i] = stream.readFloat();
                step[i] = stream.readFloat();
            }

            keyCount = stream.readShort();
            this.scaleKeys = new float[keyCount * 4];
            for (int i = 0, j = 0; i < keyCount; i++)
            {
                this.scaleKeys[j] = (stream.readShort() & 0xFFFF) * 2;
                j++;
                for (int k = 0; k < 3; k++, j++)
                {
                    this.scaleKeys[j] = base[k] + step[k] * stream.readShort();
                }

            }

            // Ten position and ten rotation keys give 160 + 250 + 128 = 538.
            byteSize = this.positionKeys.length * 4 + this.rotationKeys.length * 5 + 128;
        }
    }


}
