/*
 * Unchecked exception with a message, thrown by engine code such as color lookups, shader loading
 * and the memory budget.
 */
package engine;

public class EngineException extends RuntimeException {

    public EngineException(String o) {
        super(o);
    }
}
