/*
 * Declares a painter that draws through AdaGL and reports readiness.
 */
package common;

import adapter.AdaGL;

public interface Renderable extends GlPainter
{
	   public int render(AdaGL graph);

	   public boolean isReady();
}
