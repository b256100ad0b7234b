package engine;

/** A drawing resource that cannot be loaded or indexed; handled like any engine error. */
public class RenderException extends EngineException {

    public RenderException(String o) {
        super(o);
    }
}
