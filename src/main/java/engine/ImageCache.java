/*
 * Keeps video-memory objects in an LRU queue and tracks the bytes they use against a budget read
 * from script variables. get and evict move a hit to the front. ensureFree scans from the back,
 * unloading discardable entries until enough memory is reclaimed, and then reserves the requested
 * bytes. unload frees an object's CPU-side share at once and parks it in pendingDispose, so that
 * flushPending can later release its GL resources with a render context. init must run first,
 * because it sets the budget.
 */
package engine;

import adapter.AdaGL;

import common.MemoryG;
import common.Toolkit;

import core.ObjVector;
import core.PriorityQueue;

import java.nio.ByteBuffer;

/**
 * A LRU cache of video memory objects.
 *
 * A requested object is moved to the front; when memory runs short,
 * discardable objects are unloaded from the back.
 */
public final
class ImageCache {
    /**
     * Index 0 holds the most recently requested object, so ensureFree's backward scan meets the
     * least recently used entries first.
     */
    public static PriorityQueue lruQueue = new PriorityQueue(1024 * 16);
    public static ObjVector pendingDispose = new ObjVector();
    public static ByteBuffer videoBuffer;
    /**
     * videoMemoryUsed grows only in ensureFree and shrinks in unload; getFreeMemory is their
     * difference.
     */
    public static int videoMemoryTotal, videoMemoryUsed;

    public static
    MemoryG get(final Object key) {
        return (MemoryG) lruQueue.moveToFirst(key);
    }

    public static
    void evict(final Object key) {
        // Moving the hit to index 0 first lets it be removed by position instead of by a second
        // search.
        final MemoryG image = (MemoryG) lruQueue.moveToFirst(key);
        if (image != null) {
            lruQueue.remove(0);
            unload(image);
        }
    }

    public static
    void ensureFree(final int needed) {
        int free = getFreeMemory();
        int droped, dropEnd;
        MemoryG candidate;

        if (needed > free) {
            // The target is the larger of the shortfall and one eighth of the budget, so a small
            // shortfall still frees a batch. Example: total 8000, used 7900, needed 300 gives free
            // 100, shortfall 200, eighth 1000, so dropEnd is 1000.
            dropEnd = Math.max(needed - free, videoMemoryTotal / 8);
            droped = 0;
            // Walking downward keeps the remaining indices valid after remove(i); entries that are
            // not discardable or report zero memory stay queued.
            for (int i = lruQueue.size() - 1; i >= 0; i--) {
                candidate = (MemoryG) lruQueue.get(i);
                if (!candidate.isDiscardable())
                    continue;

                free = candidate.getMemory();
                if (free != 0) {
                    lruQueue.remove(i);
                    unload(candidate);

                    droped += free;
                    if (droped >= dropEnd)
                        break;
                }
            }
            System.out.println("Video buffer free " + (droped / (dropEnd / 100)) + "%");
        }

        // Free memory is read again because unload lowered videoMemoryUsed. A success reserves the
        // bytes here, so callers must not add them again.
        free = getFreeMemory();
        if (needed > free)
            throw new RenderException("Video buffer overflow " + needed + ":" + free);
        videoMemoryUsed += needed;
    }

    public static
    void disposeAll() {
        for (int i = 0; i < lruQueue.size(); i++) {
            MemoryG image = (MemoryG) lruQueue.get(i);
            unload(image);
        }
        lruQueue.clear();
    }

    public static
    void flushPending(final AdaGL render) {
        synchronized (pendingDispose) {
            for (int i = 0; i < pendingDispose.size(); i++) {
                MemoryG image = (MemoryG) pendingDispose.get(i);
                image.dispose(render);
            }
            pendingDispose.clear();
        }
    }

    public static
    void unload(final MemoryG image) {
        // The size is read before dispose, because SpriteImage.dispose zeroes memoryBytes, which
        // its getMemory returns.
        final int size = image.getMemory();
        image.dispose();
        videoMemoryUsed -= size;
        synchronized (pendingDispose) {
            pendingDispose.append(image);
        }
    }

    public static
    int getFreeMemory() {
        return videoMemoryTotal - videoMemoryUsed;
    }

    public static
    void init() {
        int size = ScriptVars.getScriptNum("OS") == 0 ? 16385 : 4112;
        videoBuffer = Toolkit.getNativeBuffer(size * 1024);
        // VideoMemory is given in kilobytes; a result below 1 byte aborts start-up.
        videoMemoryTotal = ScriptVars.getScriptNum("VideoMemory") * 1024;
        if (videoMemoryTotal < 1)
            throw new RenderException("Video Memory must be define");
        GsMMC.applyMemory(videoBuffer.limit());
    }
}
