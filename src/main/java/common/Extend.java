/*
 * Extension contract: named-method invocation on a GsVM, plus destroy and restart hooks.
 */
package common;

import engine.GsVM;

public interface Extend {
    boolean invokeFunction(GsVM gsVM, String methodName, Object param, Object bridge);
    void destroy();
    void restart();
}
