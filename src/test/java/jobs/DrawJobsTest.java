package jobs;

import static jobs.SheetFile.part;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import core.HashMap;
import core.NumObj;
import core.Program;
import engine.ShaderManager;
import engine.TeFile;
import host.HostGl;
import host.JobGame;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J21-J23: 2D drawing by a game's script (games/j21..j23/start.cs draw the same scene each frame),
 * checked by what its printed queries return and by what reaches the GL stand-in per frame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGl.class)
public class DrawJobsTest {
  /** The 2D programs the engine asks for by name; all but "shape" share one textured placeholder pair. */
  static final String[] SHADERS = {"shape", "quadrangle", "ninepanel", "standard", "font01", "font23"};

  @Before
  public void clear() {
    HostGl.reset();
  }

  /** The job's start.cs and a shader table (0090.te, row 1) naming the 2D shaders (shape.vs/.fs: MinimalGame's). */
  static Map<String, byte[]> game(String job) throws Exception {
    Map<String, byte[]> files = new java.util.HashMap<>();
    files.put("start.cs", JobGame.listing("games/" + job + "/start.cs"));
    List<String> row = new ArrayList<>();
    for (String name : SHADERS) {
      String file = name.equals("shape") ? "shape" : "image";
      // the shape shader has a grey variant (switch bit 2, mirrored draws) and a distance-fog one (bit 64)
      row.addAll(List.of(name, "", file, file, name.equals("shape") ? "1000010" : "0"));
    }
    files.put("0090.te", new TeFile(row.toArray(new String[0])).group(TeFile.INT).group(TeFile.STR)
        .row(new Object[] {1}, row.toArray()).row(new Object[] {2}, new Object[0]).row(new Object[] {3}, new Object[0])
        .bytes());
    files.put("image.vs", ("attribute vec4 att_Vertex;\nuniform mat4 uni_Matrix;\nvarying vec2 uv;\n"
        + "void main() { uv = att_Vertex.zw; gl_Position = uni_Matrix * vec4(att_Vertex.xy, 0.0, 1.0); }\n")
        .getBytes(StandardCharsets.UTF_8));
    files.put("image.fs", ("precision mediump float;\nuniform sampler2D uni_Texture0;\nuniform vec4 uni_Color;\n"
        + "varying vec2 uv;\nvoid main() { gl_FragColor = texture2D(uni_Texture0, uv) * uni_Color; }\n")
        .getBytes(StandardCharsets.UTF_8));
    return files;
  }

  /** The frames the stand-in got, with program ids replaced by shader names (variant bits after a '+'). */
  static List<String> frames() {
    Map<String, String> names = new java.util.HashMap<>();
    HashMap.Iterator entries = ShaderManager.shaders.values();
    while (entries.hasNext()) {
      ShaderManager.ShaderEntry entry = (ShaderManager.ShaderEntry) entries.next();
      HashMap.Iterator variants = entry.programs.keys();
      while (variants.hasNext()) {
        NumObj variant = (NumObj) variants.next();
        Program program = (Program) entry.programs.get(variant);
        names.put(String.valueOf(program.pg), entry.shaderName + (variant.value == 0 ? "" : "+" + variant.value));
      }
    }
    List<String> frames = new ArrayList<>();
    for (String frame : HostGl.frames) {
      Matcher m = Pattern.compile("programs=\\[([^\\]]*)\\]").matcher(frame);
      if (!m.find()) continue;
      List<String> used = new ArrayList<>();
      for (String id : m.group(1).split(" ")) if (!id.isEmpty()) used.add(names.getOrDefault(id, id));
      frames.add(frame.substring(frame.indexOf(':') + 2, m.start()) + "programs=" + used + frame.substring(m.end()));
    }
    return frames;
  }

  static void assertFrame(String expected) {
    List<String> frames = frames();
    assertTrue(expected + " in\n" + String.join("\n", frames), frames.stream().anyMatch(f -> f.startsWith(expected)));
  }

  /** The textures the stand-in got over the whole run, in upload order. */
  static void assertUploads(String expected) {
    StringBuilder all = new StringBuilder();
    for (String frame : HostGl.frames) {
      Matcher m = Pattern.compile("textures=\\[([^\\]]*)\\]").matcher(frame);
      if (m.find() && !m.group(1).isEmpty()) all.append(all.length() > 0 ? " " : "").append(m.group(1));
    }
    assertEquals(expected, all.toString());
  }

  @Test
  public void imagesAndSpritesReachGlAsTheirQuads() throws Exception {
    Map<String, byte[]> files = game("j21");
    // sprites 0 and 1 are the two halves of a 64x32 texture; frame 0 shows sprite 0, frame 1 both
    files.put("sheet.ie", new SheetFile(64, 32, 0xFF3366CC).repeated()
        .sprite(0, 0, 0.5f, 1, 32, 32).sprite(0.5f, 0, 1, 1, 32, 32)
        .frame(32, 32, part(0, 0, 0))
        .frame(64, 32, part(0, 0, 0), part(1, 32, 0)).bytes());
    SheetFile digits = new SheetFile(96, 8, 0xFFFFFFFF); // glyphs 0-9, then the two sign glyphs
    for (int i = 0; i < 12; i++) digits.sprite(i / 12f, 0, (i + 1) / 12f, 1, 8, 8);
    files.put("digits.ie", digits.frame(8, 8, part(0, 0, 0)).bytes());
    files.put("panel.ie", new SheetFile(32, 32, 0xFF808080).sprite(0.25f, 0.25f, 0.75f, 0.75f, 16, 16)
        .frame(32, 32, part(0, 0, 0)).bytes());
    String out = JobGame.play(files, 5);

    assertTrue(out, out.contains("] frame x 64 y 32, frame 0: x 32 y 32\n"));
    assertTrue(out, out.contains("] coords [0.5,0.0,1.0,1.0,32.0,32.0]\n"));
    assertTrue(out, out.contains("] loading false\n")); // a whole image, though its texture repeats
    // The rectangle of the "shot" pass 4; frame 1 twice (two parts) and frame 0 twice: 6 quads of 4;
    // the nine-patch 9 cells of 6; labels 1205, -7 and "10:25": 4 + 2 + 5 glyphs of 6; the target
    // drawn 4 times as an image (the empty clip draws it whole) and once with its pass: 5 quads of 4.
    // 1 + 6 + 1 + 3 + 5 = 16 draws, 4 + 24 + 54 + 66 + 20 = 168 vertices. The screen target, the
    // three sheets and the 64x32 target are uploaded once.
    assertFrame("draws=16 vertices=168 textures=[] programs=[quadrangle, ninepanel, standard, shape]");
    assertUploads("1280x720 64x32 32x32 96x8 64x32");
  }

  @Test
  public void shapesAndTextsReachGlWithTheirVertexCounts() throws Exception {
    JobGame.play(game("j22"), 4);
    // Rectangles 4 + 4, the whole ellipse 362 (centre, 360 degrees and the closing point), the
    // 90-degree arc 90, two lines 2 + 2, the triangle filled and outlined 3 + 3, the polygon of
    // seven numbers 3 points; texts "Hi", 1205, "Ok!" and "a b" 2 + 4 + 3 + 2 glyphs of 6 (the
    // empty text draws nothing). The bold style draws with the font atlas (font23).
    assertFrame("draws=13 vertices=539 textures=[] programs=[shape, font01, font23]");
    // the glyph atlas of font 0 and the font atlas image (font.ie) are uploaded once
    assertUploads("1280x720 256x256 16x16");
  }

  @Test
  public void drawStateSetsColoursTransformsClearColourBlendAndFrames() throws Exception {
    Map<String, byte[]> files = game("j23");
    files.put("white.ie", new SheetFile(16, 16, 0xFFFFFFFF).sprite(0, 0, 1, 1, 16, 16)
        .frame(16, 16, part(0, 0, 0)).bytes());
    String out = JobGame.play(files, 4);

    assertTrue(out, out.contains("] rgb [1.0,0.5019608,0.0,1.0]\n"));
    assertTrue(out, out.contains("] alpha [1.0,0.5019608,0.0,0.5]\n"));
    assertTrue(out, out.contains("] palette 0 [0.0,0.0,0.0,0.5]\n"));
    assertTrue(out, out.contains("] popped [1.0,1.0,1.0,1.0]\n"));
    assertTrue(out, out.contains("] translated [10.0,20.0,0.0]\n"));
    assertTrue(out, out.contains("] multiplied [120.0,40.0,0.0]\n"));
    assertTrue(out, out.contains("] scaled [2.0,3.0,1.0]\n"));
    assertTrue(out, out.contains("] rotated [0.0,0.0,90.0]\n"));
    assertTrue(out, out.contains("] changed true\n"));
    // Two rectangles, the clip's mask and the one inside it, the stencil level's shape and the one
    // inside it; the image under alpha 0 is left out (its texture is never loaded). The origin gives
    // the pass's draws the distance-fog variant (+64), the mirrored rectangle also the grey one (+2).
    // Clear colour 32,64,128; blend modes 2 (770,1) and 1 (770,771).
    assertFrame("draws=6 vertices=24 textures=[] programs=[shape+64, shape+66] "
        + "clear=0.1254902,0.2509804,0.5019608,1.0 blend=770,1 770,771");
  }
}
