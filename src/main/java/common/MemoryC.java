package common;

/**
 * An entry of a {@link MemoryBuffer}: the buffer charges getMemory() bytes for it, evicts it only
 * when isDiscardable(), and calls dispose() when it drops it.
 */
public interface MemoryC {
    void dispose();

    boolean isDiscardable();

    int getMemory();
}
