package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.HostGl;
import host.JobGame;
import engine.CeFile;
import engine.TeFile;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs J24-J29 (3D passes, actors, links, cameras, picking, terrain) played from the start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGl.class)
public class Render3DJobsTest {
  @Before
  public void clearFrames() {
    HostGl.reset();
  }

  /** The job's start.cs with a shader table naming every program the 3D paths ask for (all plain shape shaders). */
  private static Map<String, byte[]> game(String job) throws IOException {
    Map<String, byte[]> files = new HashMap<>();
    files.put("start.cs", JobGame.listing("games/" + job + "/start.cs"));
    List<Object> row = new ArrayList<>();
    for (String name : SHADERS) Collections.addAll(row, name, "", "shape", "shape", "0");
    files.put("0090.te", new TeFile(new LinkedHashSet<>(row).toArray(new String[0])).group(TeFile.INT).group(TeFile.STR)
        .row(new Object[] {1}, row.toArray()).row(new Object[] {2}, new Object[0]).row(new Object[] {3}, new Object[0])
        .bytes());
    return files;
  }

  private static final String[] SHADERS = {"shape", "standard", "quadrangle", "smblur", "tint", "shadowf", "mesh",
    "particle20", "particle21", "particle30", "particle31", "trail", "trail_t"};

  @Test
  public void passesAndCamera() throws Exception {
    String out = JobGame.play(game("j24"), 3);
    String camera = "[40.0,1.0,1000.0,0.0,100.0,100.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0]";
    assertLines(out, "layer pass id 200", "camera " + camera,
        "origin on screen [568.8889,320.0,", // the centre of the 1138x640 UI
        "back on ground [0.0,0.0,0.0]", "upper point on ground [0.0,0.0,-66.74", // a ray 31 degrees down from y=100
        "camera after a null light " + camera, "sky pass id 0",
        "target pass 7", "inside target id 700", "after target id 0", // the shadow pass took slot 6
        "screen pass id 102", "ui point on screen [10.0,20.0,0.0]", "screen point in ui [10.0,20.0,0.0]",
        "restored id 200");
    // rectangles in the layer, the billboard, the target and the screen, the blit to the screen,
    // the tinted copy and the blur; the targets reach GL in their sizes (post4 = a quarter, post8 = an eighth)
    String frame = HostGl.frames.get(HostGl.frames.size() - 1);
    assertTrue(frame, frame.contains("draws=7 vertices=28 "));
    assertTrue(HostGl.frames.toString(), HostGl.frames.stream().anyMatch(f -> f.contains(" 320x180 160x90 ")));
    String programs = frame.substring(frame.indexOf("programs=[") + 10, frame.indexOf(']', frame.indexOf("programs=[")));
    assertEquals(frame, 4, new java.util.HashSet<>(java.util.Arrays.asList(programs.split("[, ]+"))).size());
  }

  @Test
  public void actors() throws Exception {
    Map<String, byte[]> files = game("j25");
    AeFile walk = new AeFile();
    for (int t = 0; t < 2; t++) {
      AeFile.Track track = new AeFile.Track();
      track.timeKeys = new short[] {1, -8, -8, 0, 24, 40}; // one hit record at frame 0: ..., height 24, width 40
      track.looping = t == 1;
      track.frameCount = (short) (4 - t);
      AeFile.Layer box = new AeFile.Layer();
      box.image = "box.ie";
      box.keys = concat(AeFile.key(0, 10, 0, 0, 0), AeFile.key(2, 10, 0, 40, 0));
      track.layers.add(box);
      walk.tracks.add(track);
    }
    files.put("walk.ae", walk.bytes());
    CeFile scene = new CeFile();
    scene.objectRefs = new String[] {"ball.ie"};
    for (int z : new int[] {0, 3000}) { // in front of the camera, and behind it
      CeFile.Element e = scene.element();
      e.frameIndices = new short[] {1, 1, 0, 0, (short) z, 10, 0, 0}; // a sphere of radius 10
      e.segmentKeys = new float[][] {{0, 4, 0, 0, 0, 0, (float) z, 1, 1, 1, 0, 0, 0, 1, 0, -1, -1, 0}};
    }
    files.put("scene.ce", scene.bytes());
    files.put("box.ie", sheet(16, 0xFF3366CC));
    files.put("ball.ie", sheet(8, 0xFFCC3333));
    // a looping 2D effect: 8 sparks a second for 1 second, each living through its 1-second cycle
    files.put("0007.pe", pe("i10 i0 i0 f0 f0 f8 f0 b1 b0 f0 f1 f1 f1 f0 f0 f0 i0 i0 i0 i0 sspark.ie i0 i0 i1 i1 i1"
        + " i0 f8 f8 c f0 f0 f0 f0 c f0 f0 c f0 f0 c f0 f0 c i16777215 i16777215 i0 f0 f0 i0 i0 i0"));
    files.put("spark.ie", sheet(4, 0xFFFFFF00));
    // a trail of at most 4 segments 16 high, a new one after each move of more than 1, kept 100 ticks
    files.put("0008.pe", pe("i10 i2 i0 f16 f30 f4 f0 b1 b0 f0.5 f1 f1 f100 f0 f0 f0 i0 i0 i0 i0 sspark.ie i0 i0 i1 i1 i1"
        + " i0 f8 f8 c f0 f0 f0 f0 c f0 f0 c f0 f0 c f0 f0 c i16777215 i16777215 i0 f0 f0 i0 i0 i0"));
    String out = JobGame.play(files, 12);
    assertLines(out, "length 4 track 0 bounds 40.0,24.0", "handler onWalk",
        "tick 1 frame 1 finished false flag false", "tick 3 frame 3 finished false",
        "tick 4 frame 4 finished true flag true", "tick 5 frame 5 finished true",
        "set to frame 1", "track 1 starts at 0 length 2", // a looping track of 3 wraps after 2
        "tick 6 frame 1 finished false", "tick 7 frame 0 finished false", "tick 8 frame 1 finished false");
    // the animation's box, the composite's ball in front of the camera (the one behind is culled),
    // the sparks of the shown effect (none of the hidden one) and the trail
    String frames = HostGl.frames.toString();
    assertTrue(frames, HostGl.frames.stream().anyMatch(f -> f.contains(" 8x8 4x4 16x16]")));
    assertTrue(frames, HostGl.frames.stream().allMatch(f -> f.matches(".*draws=[0-4] .*")));
    assertTrue(frames, HostGl.frames.get(HostGl.frames.size() - 1).contains("draws=4 "));
  }

  @Test
  public void modules() throws Exception {
    String out = JobGame.play(moduleGame(MeshFiles.triangle()), 8);
    assertLines(out, "name hero length 3", "tick 1 frame 1 finished false", "tick 3 frame 3 finished true",
        "blend to module 1 from frame 0", "tick 4 frame 0 finished false", "tick 5 frame 0 finished false",
        "tick 6 frame 1 finished false"); // the blend holds the frame, then the 2-frame loop runs
    // the skinned triangle: one draw of its 3 corners, with its skin and the two option textures
    String frame = HostGl.frames.get(HostGl.frames.size() - 1);
    assertTrue(frame, frame.contains("draws=1 vertices=3 "));
    assertTrue(HostGl.frames.toString(), HostGl.frames.stream().anyMatch(f -> f.contains(" 32x32")));
    assertTrue(HostGl.frames.toString(), HostGl.frames.stream().anyMatch(f -> f.contains(" 16x16") && f.contains(" 8x8")));
  }

  @Test
  public void moduleWithAnOutlineTableDrawsBelowItsFirstKey() throws Exception {
    // from key 9 the table picks material 0; every frame of the skeleton lies below it
    String out = JobGame.play(moduleGame(MeshFiles.triangle(9, 0)), 8);
    assertTrue(out, out.contains("tick 6 frame 1 finished false"));
    String frame = HostGl.frames.get(HostGl.frames.size() - 1);
    assertTrue(frame, frame.contains("draws=1 vertices=3 "));
  }

  /** J25m's files: body.me dresses the given mesh (body.ee) with walk.ke, skin.ie and the option textures. */
  private static Map<String, byte[]> moduleGame(byte[] mesh) throws IOException {
    Map<String, byte[]> files = game("j25m");
    files.put("body.me", MeshFiles.module("mesh", "skin.ie", "walk.ke", "body.ee"));
    files.put("body.ee", mesh);
    common.KeFile walk = new common.KeFile().bone(-1, 0, 0, 0, 0, 0, 0, 0, 300, 0, 30, 0).module(0, 4, false).module(4, 6, true);
    walk.root = "hero";
    files.put("walk.ke", walk.bytes(100));
    files.put("skin.ie", sheet(32, 0xFFFFCC99));
    files.put("tex0.ie", sheet(16, 0xFF3366CC));
    files.put("tex1.ie", sheet(8, 0xFFCC3333));
    return files;
  }

  @Test
  public void links() throws Exception {
    Map<String, byte[]> files = game("j26");
    AeFile part = new AeFile();
    part.scriptRefs.add("part.ie");
    AeFile.Track track = new AeFile.Track();
    AeFile.Layer link = new AeFile.Layer();
    link.keys = AeFile.key(0, 3, 0, 0, 0); // action 3: the part named by scriptRefs[0], frame 0
    track.layers.add(link);
    part.tracks.add(track);
    files.put("part.ae", part.bytes());
    files.put("part.ie", sheet(16, 0xFF00AA00));
    files.put("other.ie", new SheetFile(8, 8, 0xFFAA0000).sprite(0, 0, 1, 1, 8, 8)
        .frame(16, 8, SheetFile.part(0, 0, 0), SheetFile.part(0, 8, 0)).bytes());
    String out = JobGame.play(files, 4);
    assertLines(out, "links jsnull [Replace nothing.ie : -1 to other.ie : -1] [Replace part.ie : -1 to other.ie : -1] "
        + "[Replace part.ie : -1 to other.ie : -1]", "part script got 7");
    // one quad for each of the first two actors (a link for another name changes nothing), two
    // for each actor whose link puts other.ie in place of the part
    String frame = HostGl.frames.get(HostGl.frames.size() - 1);
    assertTrue(frame, frame.contains("draws=6 vertices=24 "));
    assertTrue(HostGl.frames.toString(), HostGl.frames.stream().anyMatch(f -> f.contains(" 16x16 8x8]")));
  }

  @Test
  public void cameraFromAComposite() throws Exception {
    Map<String, byte[]> files = game("j27");
    CeFile ce = new CeFile();
    CeFile.Element cam = ce.element();
    cam.translations = new float[33];
    cam.translations[1] = 2; // fov grows 2 degrees a frame
    cam.translations[3] = 40;
    cam.translations[8] = -1; // no spline
    cam.translations[9] = 1;
    cam.translations[10] = 2;
    cam.translations[11] = 3; // position
    cam.translations[12] = 10; // x moves 10 a frame
    cam.translations[23] = -5; // target z
    cam.rotationIdx = new short[] {0, 0};
    cam.rotations = new float[] {50, 5000}; // near, far
    cam.scales = new float[33];
    cam.scales[3] = -2; // a parallel light: its fov goes to the first extra parameter
    cam.scales[7] = -1;
    cam.scales[10] = 500; // above the origin
    cam.weights = new float[] {1, 900, 0.5f, 16};
    cam.loopLength = 5;
    ce.element();
    files.put("cam.ce", ce.bytes());
    String out = JobGame.play(files, 2);
    String tail = ",2.0,3.0,0.0,0.0,-5.0,0.0,0.0,0.0,0.0,0.0]"; // position y z, target, roll, no extras
    assertLines(out, "camera [40.0", "camera at frame 2 [44.0,50.0,5000.0,21.0", "camera of the file at frame 1.5 [43.0,50.0,5000.0,16.0",
        "no camera in element 1 [43.0,0.0,0.0,", // no track: near and far 0, the rest as before
        "light [0.0,1.0,900.0,0.0,500.0,0.0,0.0,0.0,0.0,0.0,2.0,0.0,0.5,16.0]",
        "light of the actor's file [0.0,1.0,900.0,0.0,500.0,0.0,0.0,0.0,0.0,0.0,2.0,0.0,0.5,16.0]",
        "pass camera [44.0,50.0,5000.0,21.0");
    assertTrue(out, out.contains("1.5 [43.0,50.0,5000.0,16.00001" + tail));
  }

  @Test
  public void terrain() throws Exception {
    Map<String, byte[]> files = game("j29");
    files.put("field.ee", lShapedField());
    files.put("blob.ie", sheet(4, 0x80000000));
    String out = JobGame.play(files, 4);
    assertLines(out, "height at 20,30 32.0, contains 50,50 true 150,150 true 50,150 false",
        "path 6 [20.0,90.0,100.0,100.0,180.0,120.0]", // pulled tight round the inner corner
        "path off the ground 0", "slide [50.0,50.0] into the wall [30.0,98.0]", // stopped 2 short of the wall
        "picked 2 [150.00", "at height 0 2 [150.00");
    // the model's quad and its blob shadow (one quad of 6 indices, with the shadow image)
    String frame = HostGl.frames.get(HostGl.frames.size() - 1);
    assertTrue(frame, frame.contains("draws=2 vertices=10 "));
    assertTrue(HostGl.frames.toString(), HostGl.frames.stream().anyMatch(f -> f.contains(" 4x4]")));
  }

  /**
   * Terrain: an L of squares x 0-100 and 100-200 by z 0-100, and x 100-200 by z 100-200, two
   * triangles each, each triangle naming its neighbour across each edge (vertex i to i+1) and that
   * neighbour's index of the edge (walls: no neighbour); one leaf lists them all; one height block of row * 10 + column.
   */
  static byte[] lShapedField() throws IOException {
    float[][][] triangles = {
      {{0, 0}, {100, 0}, {0, 100}}, {{100, 0}, {100, 100}, {0, 100}},
      {{100, 0}, {200, 0}, {100, 100}}, {{200, 0}, {200, 100}, {100, 100}},
      {{100, 100}, {200, 100}, {100, 200}}, {{200, 100}, {200, 200}, {100, 200}}};
    int[][] neighbours = {{-1, 1, -1}, {2, -1, 0}, {-1, 3, 1}, {-1, 4, 2}, {3, 5, -1}, {-1, -1, 4}};
    int[][] edges = {{0, 2, 0}, {2, 0, 1}, {0, 2, 0}, {0, 0, 1}, {1, 2, 0}, {0, 0, 1}}; // 0 on walls
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeShort(6);
    out.writeShort(triangles.length);
    for (int t = 0; t < triangles.length; t++) {
      float cx = 0, cz = 0;
      for (int v = 0; v < 3; v++) {
        out.writeFloat(triangles[t][v][0]);
        out.writeFloat(0);
        out.writeFloat(triangles[t][v][1]);
        out.writeFloat(100); // edge cost
        out.writeShort(neighbours[t][v]);
        out.writeByte(edges[t][v]);
        cx += triangles[t][v][0] / 3;
        cz += triangles[t][v][1] / 3;
      }
      out.writeFloat(cx);
      out.writeFloat(0);
      out.writeFloat(cz);
    }
    short[][] lists = {{-1}, {6, 0, 1, 2, 3, 4, 5}, {-1, -1, -1, -1}, {6, 0, 1, 2, 3, 4, 5}};
    for (short[] list : lists) {
      out.writeShort(list.length);
      for (short s : list) out.writeShort(s);
    }
    for (float f : new float[] {0, -10, 0, 200, 10, 200}) out.writeFloat(f);
    out.writeInt(64);
    for (int i = 0; i < 64; i++) out.writeShort((i / 8) * 10 + i % 8);
    out.writeInt(1);
    out.writeShort(0);
    for (int s : new int[] {1, 1, 0, 0}) out.writeShort(s);
    return bytes.toByteArray();
  }

  @Test
  public void picking() throws Exception {
    Map<String, byte[]> files = game("j28");
    CeFile ce = new CeFile();
    ce.element().boneIndices = new short[] {1, 1, 0, 0, 0, 10, 0, 0}; // at frame 0: a sphere of radius 10
    files.put("pick.ce", ce.bytes());
    String out = JobGame.play(files, 3);
    assertLines(out, "picked near, all hits [far,near]", "picked in the corner jsnull, all hits []", "picked after far");
  }

  /** A .pe from typed values: i int, f float, b bool, s text, c an empty curve. */
  static byte[] pe(String spec) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (String v : spec.split(" ")) {
      String x = v.substring(1);
      switch (v.charAt(0)) {
        case 'i': out.writeInt(Integer.parseInt(x)); break;
        case 'f': out.writeFloat(Float.parseFloat(x)); break;
        case 'b': out.writeBoolean(x.equals("1")); break;
        case 's': out.writeUTF(x); break;
        default: out.writeShort(0);
      }
    }
    return bytes.toByteArray();
  }

  /** A one-colour square sheet with one frame showing all of it. */
  static byte[] sheet(int size, int argb) {
    return new SheetFile(size, size, argb).sprite(0, 0, 1, 1, size, size).frame(size, size, SheetFile.part(0, 0, 0)).bytes();
  }

  static float[] concat(float[]... parts) {
    int n = 0;
    for (float[] p : parts) n += p.length;
    float[] all = new float[n];
    n = 0;
    for (float[] p : parts) {
      System.arraycopy(p, 0, all, n, p.length);
      n += p.length;
    }
    return all;
  }

  /** Each expected text starts a printed line, in this order. */
  static void assertLines(String out, String... expected) {
    int from = 0;
    for (String line : expected) {
      int at = out.indexOf("] " + line, from);
      assertTrue("missing \"" + line + "\" in\n" + out.substring(from), at >= 0);
      from = at;
    }
  }
}
