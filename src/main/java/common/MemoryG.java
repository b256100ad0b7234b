package common;

import adapter.AdaGL;

/**
 * An entry of the video memory cache (engine.ImageCache). dispose() drops the CPU side when the
 * entry is unloaded; dispose(AdaGL) deletes the GL objects later on the render thread.
 */
public interface MemoryG {
    /** Bytes of video memory the entry is charged for. */
    int getMemory();

    /** True when the entry is not in use and may be unloaded. */
    boolean isDiscardable();

    void dispose();

    void dispose(AdaGL gl);
}
