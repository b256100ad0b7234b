/*
 * Shadows AssetManager.open under Robolectric so a test can supply the text of the "agent" asset.
 * Any other name, or "agent" while text is null, goes to the real open.
 */
package jobs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.AssetManager;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** The packaged "agent" asset ("agent,channel") of another build: set text before the game starts. */
@Implements(value = AssetManager.class, isInAndroidSdk = false)
public class AgentAsset extends ShadowArscAssetManager14 {
  /**
   * Volatile, so a value set on the test thread is seen by game threads; it stays in effect for
   * later opens until set back to null.
   */
  static volatile String text;
  @RealObject AssetManager assets;

  @Implementation
  protected InputStream open(String name, int mode) throws IOException {
    if ("agent".equals(name) && text != null) return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    // The Direct reflector calls the real method past this shadow, so the call does not come back
    // here.
    return reflector(Real.class, assets).open(name, mode);
  }

  @ForType(AssetManager.class)
  interface Real {
    @Direct
    InputStream open(String name, int mode) throws IOException;
  }
}
