package engine;

/** Pass names used by the second layer built-in; they share the layer table of FrameNames. */
public final class PassNames {

    private PassNames() {}

    public static int lookup(String name) {
        return FrameNames.lookup(name);
    }
}
