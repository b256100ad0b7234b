/*
 * Caches per-frame bone matrix data for one skeleton module, keyed by an int hash of resource name
 * and module index, in a static MemoryBuffer that init must create before fetch is used. The
 * constructor sizes an empty slot array from the module length and charges its memory estimate to
 * GsMMC; dispose returns it. fetch marks a hit as used this generation, which keeps it from being
 * discardable.
 */
package common;

import engine.GsMMC;
import engine.GsManager;
import engine.ScriptVars;

public final class MatrixCache implements MemoryC
{
    public static MemoryBuffer cache;
    public static CacheKey lookupKey = new CacheKey();
    public CacheKey key;
    public float[][] matrices;
    public int boneCount;
    public int lastUsed;
    public int memory;

    @Override
    public boolean isDiscardable()
    {
        return lastUsed < GsManager.generation;
    }

    public static boolean fetch(String resource, int mod, int frame, float[] output)
    {
        // Same formula as CacheKey.update: resource hash 3 with module 2 gives 3*256+2 = 770.
        lookupKey.hash = (resource.hashCode() << 8) + mod;
        final MatrixCache entry = (MatrixCache)cache.get(lookupKey);
        if (entry == null)
            return false;
        entry.lastUsed = GsManager.generation;
        {
            {
                // A slot that has not been filled reads as a miss, so callers must fill it
                // themselves.
                float[] frameData = entry.matrices[frame];
                if (frameData == null)
                    return false;
                System.arraycopy(frameData, 0, output, 0, frameData.length);
            }
            return true;
        }
    }

    public MatrixCache(String resource, int mod)
    {
        final Skeleton skeleton = Skeleton.load(resource);
        // One slot more than moduleLength, because frames run from start to end inclusive.
        final int frameCount = skeleton.moduleLength(mod) + 1;
        // Each bone takes 12 floats of 4 bytes, plus 8 per frame: 11 frames of 20 bones gives
        // 10560+88 = 10648.
        memory = frameCount * (boneCount = skeleton.boneCount()) * 12 * 4 + frameCount * 8;
        GsMMC.applyMemory(memory);
        this.key = new CacheKey(resource, mod);
        this.matrices = new float[frameCount][];
    }

    public static void init()
    {
        int size = ScriptVars.getScriptNum("MatrixMemory");
        // Zero means the setting is absent, giving 4096 KB.
        size = size == 0 ? 4096 : size;
        size *= 1024;
        cache = new MemoryBuffer("matrix", size / 2, size);
        GsMMC.appendBuffer(cache);
    }

    @Override
    public void dispose()
    {
        matrices = null;
        key = null;
        GsMMC.freeMemory(memory);
        memory = 0;
    }

    @Override
    public boolean equals(Object o)
    {
        // Matching is by hash alone; an argument that is neither a MatrixCache nor a CacheKey
        // throws ClassCastException.
        CacheKey otherKey = (o instanceof MatrixCache) ? ((MatrixCache)o).key : (CacheKey)o;
        return key.equals(otherKey);
    }

    @Override
    public int getMemory()
    {
        return memory;
    }

    @Override
    public int hashCode()
    {
        return key.hash;
    }

    public static final class CacheKey
    {
        public int hash;

        public CacheKey()
        {
        }

        public CacheKey(String resource, int mod)
        {
            update(resource, mod);
        }

        public CacheKey update(String resource, int mod)
        {
            hash = (resource.hashCode() << 8) + mod;
            return this;
        }

        @Override
        public boolean equals(Object o)
        {
            return hash == ((CacheKey)o).hash;
        }

        @Override
        public int hashCode()
        {
            return hash;
        }
    }


}
