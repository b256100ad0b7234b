/*
 * Callback type for code that draws itself through an AdaGL context.
 */
package common;

import adapter.AdaGL;

public interface GlPainter {
    void paint(AdaGL gl);
}
