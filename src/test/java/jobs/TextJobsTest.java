package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adapter.AdaTTF;
import android.view.MotionEvent;
import common.RenderFixture;
import common.ScriptObj;
import drawable.TextArea;
import engine.TeFile;
import engine.TextRenderer;
import host.HostGl;
import host.JobGame;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J19: text areas and fonts of a game's script; font 0 is the app's asset font0.bin (DejaVu Sans Mono) with font0.def. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGl.class)
public class TextJobsTest {
  @Test
  public void aGameLaysOutMeasuresAndDrawsTextWithAClickableSpan() throws Exception {
    HostGl.reset();
    Map<String, byte[]> files = new HashMap<>();
    files.put("start.cs", JobGame.listing("games/j19/start.cs"));
    // the shader table: the plain shape shader and the two text shaders (glyphs alone, glyphs on an atlas)
    String[] shaders = {"shape", "", "shape", "shape", "0", "font01", "", "font", "font", "0", "font23", "", "font", "font", "0"};
    files.put("0090.te", new TeFile("shape", "", "0", "font01", "font", "font23").group(TeFile.INT).group(TeFile.STR)
        .row(new Object[] {1}, shaders).row(new Object[] {2}, new Object[0]).row(new Object[] {3}, new Object[0]).bytes());
    files.put("font.vs", ("attribute vec4 att_Vertex;\nuniform mat4 uni_Matrix;\nvarying vec2 uv;\n"
        + "void main() { uv = att_Vertex.zw; gl_Position = uni_Matrix * vec4(att_Vertex.xy, 0.0, 1.0); }\n").getBytes());
    files.put("font.fs", ("precision mediump float;\nuniform sampler2D uni_Texture3;\nuniform vec4 uni_Color;\nvarying vec2 uv;\n"
        + "void main() { gl_FragColor = uni_Color * texture2D(uni_Texture3, uv); }\n").getBytes());
    try (LiveGame game = new LiveGame(files)) {
      String out = game.until("tip for span");
      // 5 characters 0.602 of the size wide
      assertTrue(out, out.contains("] measure Hello at 24 72.24609\n"));
      assertTrue(out, out.contains("] measure Hello at 48 144.49219\n"));
      assertTrue(out, out.contains("] measure 12345 72.24609\n"));
      assertTrue(out, out.contains("] measure nothing 0.0\n"));
      assertTrue(out, out.contains("] measure a letter the font has no metrics for 24.0\n"));
      // a space is a quarter of the size: 5 + 4 characters and a space, two colours in one line
      assertTrue(out, out.contains("] plain: lines 1 width 135\n"));
      // 200 wide: "Tap here now," / "then read on" / "End", 30 apart
      assertTrue(out, out.contains("] area: lines 3 height 90 width 200\n"));
      // the span "here" after "Tap ", 3 up to centre 24 in 30
      assertTrue(out, out.contains("] tip for span 0 at 49,-3 width 57\n"));
      // a tap on it (drawn at 100,100 in UI units) calls the click script
      game.run.touch(MotionEvent.ACTION_DOWN, 191, 124);
      game.run.runFrames(3, 20000);
      game.run.touch(MotionEvent.ACTION_UP, 191, 124);
      out = game.until("clicked");
      assertTrue(out, out.contains("] clicked span 0 with note\n"));
      // each frame draws the text runs: the two of the plain line and the five of the three lines
      assertTrue(HostGl.frames.toString(), HostGl.frames.stream().anyMatch(f -> f.contains(" draws=7 ")));
    }
  }

  /** A text area of the given width at text size 32 in font 0, every glyph and the space 10 wide. */
  private static TextArea area(String text, int width) {
    TextRenderer.fontSize = 32;
    TextRenderer font = RenderFixture.blank(TextRenderer.class);
    font.ttf = RenderFixture.blank(AdaTTF.class);
    font.ttf.charRanges = new int[0];
    font.ttf.cellSize = 48;
    font.ttf.charScale = 1;
    AdaTTF.Data glyph = RenderFixture.blank(AdaTTF.Data.class);
    glyph.cw = 10;
    font.ttf.glyphData = new AdaTTF.Data[] {glyph};
    TextRenderer.fonts[0] = font;
    return new TextArea(text, new ScriptObj(width), 40, 0, 32, 0);
  }

  @Test
  public void anAreaNarrowerThanAGlyphPutsOneGlyphOnEachLine() {
    assertEquals(2, area("ab", 5).getLineCount());
  }

  @Test
  public void aWordLongerThanFiveHundredCharactersStaysOnOneLine() {
    TextArea area = area(new String(new char[600]).replace('\0', 'x'), 0);
    assertEquals(1, area.getLineCount());
    assertEquals(6000, area.getTotalLength());
  }

  @Test
  public void aLineBrokenAfterACommaGoesOnWithTheNextCharacter() {
    TextArea area = area(" ab,cdef", 50);
    assertEquals("\0ab,", area.lineTexts.get(0));
    assertEquals("\0cdef", area.lineTexts.get(1));
  }
}
