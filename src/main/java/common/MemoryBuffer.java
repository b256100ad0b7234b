/*
 * Size-bounded cache of MemoryC entries kept in recency order. put and the lookups place an entry
 * at index 0, so the tail holds the least recently touched entries. usedMemory is the sum of entry
 * sizes. When a put pushes it past maxMemory, discardable entries are released from the tail until
 * enough is freed or usage falls below minMemory.
 */
package common;

import core.ObjQueue;
import core.PriorityQueue;

import engine.EngineException;

public final class MemoryBuffer {
    public int maxMemory;
    public int minMemory;
    public int usedMemory;
    public PriorityQueue queue;
    public String name;

    public MemoryBuffer(int min, int max) {
        // The default queue capacity is 2048 and the name is empty.
        this("", min, max, 2048);
    }

    public MemoryBuffer(int min, int max, int defSize) {
        this("", min, max, defSize);
    }

    public MemoryBuffer(String name, int min, int max) {
        this(name, min, max, 2048);
    }

    public MemoryBuffer(String name, int min, int max, int defSize) {
        minMemory = min;
        maxMemory = max;
        queue = new PriorityQueue(defSize);
        this.name = name;
    }

    /**
     * Only adjusts the counter and disposes the entry; callers remove it from the queue
     * themselves.
     */
    public final void releaseEntry(MemoryC memoryC) {
        usedMemory -= memoryC.getMemory();
        memoryC.dispose();
    }

    public void del(Object key) {
        // moveToFirst brings the matching entry to index 0, so remove(0) takes exactly that entry.
        MemoryC memoryC = (MemoryC) queue.moveToFirst(key);

        if (memoryC != null) {
            queue.remove(0);
            releaseEntry(memoryC);
        }
    }

    public void freeAll() {
        for (int i = 0; i != queue.size(); i++)
            releaseEntry((MemoryC) queue.get(i));

        queue.clear();
    }

    public int freeMemory(int mem) {
        int freed = 0;

        // Scans from the tail down to index 0, the same entries getDiscardableMemory counts.
        // Entries that are not discardable, or have size 0, are skipped.
        for (int i = queue.size() - 1; i >= 0; i--) {
            MemoryC memoryC = (MemoryC) queue.get(i);

            if (!memoryC.isDiscardable())
                continue;

            int entrySize = memoryC.getMemory();

            if (entrySize == 0)
                continue;

            queue.remove(i);
            releaseEntry(memoryC);

            // This early stop applies only when minMemory is below maxMemory.
            boolean enough = usedMemory < minMemory && minMemory < maxMemory;

            freed += entrySize;

            if (freed >= mem || enough)
                return freed;
        }

        return freed;
    }

    public MemoryC get(Object tag) {
        return (MemoryC) queue.moveToFirst(tag);
    }

    /**
     * Sums discardable sizes from the tail but stops before the entry that would take usage below
     * minMemory. With used 1000, min 700 and tail entries of 200 and 200: after the first, 800
     * remains; after the second, 600 < 700, so 200 is returned.
     */
    public int getDiscardableMemory() {
        if (minMemory == maxMemory) {
            return 0;
        }

        int mem = 0;

        for (int i = queue.size() - 1; i >= 0; i--) {
            MemoryC memoryC = (MemoryC) queue.get(i);

            if (!memoryC.isDiscardable())
                continue;

            int entryMem = memoryC.getMemory();

            mem += entryMem;

            if (usedMemory - mem < minMemory) {
                return mem - entryMem;
            }
        }

        return mem;
    }

    public ObjQueue getElements() {
        return queue;
    }

    public void put(MemoryC vo) {
        int voMem = vo.getMemory();

        usedMemory += voMem;

        if (usedMemory > maxMemory) {
            int mem = usedMemory - maxMemory;
            // Asks for at least an eighth of maxMemory. With max 8000 and used 8200 after adding,
            // the excess is 200, so 1000 is requested.
            int delta = Math.max(mem, maxMemory / 8);
            mem = freeMemory(delta);

            System.out.println("Memory buffer " + name
                    + " free " + (100 * mem / delta) + "%");
        }

        queue.appendFirst(vo);

        // The new entry is already queued and counted when this exception is thrown.
        if (usedMemory > maxMemory) {
            throw new EngineException("Memory buffer " + name
                    + " overflow " + usedMemory + ":" + maxMemory);
        }
    }
}
