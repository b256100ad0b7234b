/*
 * Measures text with a TextRenderer whose font has one glyph 10 wide, no character ranges and a
 * scale of 1, so every printable character costs 10. Numbers are measured digit by digit, with a
 * minus sign counting as one more character. A control character such as a newline adds no width.
 */
package engine;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import adapter.AdaTTF;

import common.RenderFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Measured text width against what drawing advances, with every glyph 10 wide. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TextRendererTest {
  private TextRenderer font;

  @Before
  public void setUp() {
    TextRenderer.fontSize = 32;
    font = RenderFixture.blank(TextRenderer.class);
    AdaTTF ttf = RenderFixture.blank(AdaTTF.class);
    ttf.charRanges = new int[0];
    AdaTTF.Data glyph = RenderFixture.blank(AdaTTF.Data.class);
    glyph.cw = 10;
    ttf.glyphData = new AdaTTF.Data[] {glyph};
    ttf.charScale = 1;
    font.ttf = ttf;
  }

  @Test
  public void numberWidthCountsEveryDigit() {
    // With a null string the number is measured: 120 has three digits, giving 30, and -120 adds
    // the sign, giving 40.
    assertEquals(30, font.measureWidth(null, 120, 32), 0.0F);
    assertEquals(40, font.measureWidth(null, -120, 32), 0.0F);
  }

  @Test
  public void controlCharactersAddNoWidth() {
    assertEquals(0, font.ttf.charWidth('\n'), 0.0F);
    // Only a and b count: 10 + 0 + 10.
    assertEquals(20, font.measureWidth("a\nb", 0, 32), 0.0F);
  }
}
