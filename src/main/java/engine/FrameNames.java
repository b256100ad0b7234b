package engine;

import core.ObjVector;

/**
 * Names scripts give to the layer passes. A name gets the next free layer the first time it is
 * used and keeps it for the run; there are three layers (the even pass slots below the
 * drawables a batch hands out).
 */
public final class FrameNames {
    public static final int LAYER_COUNT = 3;
    public static final ObjVector names = new ObjVector();

    private FrameNames() {}

    public static int lookup(String name) {
        synchronized (names) {
            int index = names.indexOf(name);
            if (index < 0) {
                if (names.size() >= LAYER_COUNT) {
                    throw new EngineException("Too many layer names " + name);
                }
                names.append(name);
                index = names.size() - 1;
            }
            return index;
        }
    }
}
