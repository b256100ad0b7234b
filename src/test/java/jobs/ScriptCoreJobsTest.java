/*
 * Plays script games from the test resources through JobGame and checks the lines their scripts
 * print. play() builds the file map with game(), runs JobGame.play for a number of frames, and
 * printed() keeps only the text after each "[hh:mm:ss] " stamp. Most tests compare the whole list
 * of printed lines. j3 also checks the stamp against the run time, j9 checks date and timing lines
 * one by one, and j11 plays the same game twice so the second run finds what the first saved. j12
 * adds an archive built by outline(), and dropOutline resets the AdaIO statics after every test.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adapter.AdaIO;
import host.HostGl;
import host.JobGame;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Jobs J1-J12 (script modules and VMs, values, print, strings, encodings, JSON, maths, random,
 * time, pages, records, files) played from the launcher's start: each game under
 * games/jN/ prints its results, and the lines it printed are compared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGl.class)
public class ScriptCoreJobsTest {
  /**
   * Multiline mode makes ^ and $ match at each line. Groups 1-3 are the hours, minutes and seconds
   * of the stamp, and group 4 is the printed text. Output lines without a stamp never match, so
   * they are left out of every list.
   */
  private static final Pattern PRINTED = Pattern.compile("(?m)^\\[(\\d\\d):(\\d\\d):(\\d\\d)\\] (.*)$");

  /**
   * This runs after each test, not only j12, so AdaIO is reset even when j12 fails partway
   * through.
   */
  @After
  public void dropOutline() {
    // J12 loads a version list and an outline archive into AdaIO's statics
    AdaIO.deleteFile("version.json");
    AdaIO.updateOutline = null;
    AdaIO.versionMap.clear();
    // Turning the patch back on matters because j12 switches it off and on again. If j12 stops
    // between those steps, later tests would otherwise read resources with the patch off.
    AdaIO.usePatch(true);
  }

  /** Plays games/job with the named listings and returns the lines the scripts printed. */
  private static List<String> play(String job, int frames, String... listings) throws IOException {
    // The frames argument is how many frames JobGame plays before its output is returned and
    // reduced to the printed text.
    return printed(JobGame.play(game(job, listings), frames));
  }

  /**
   * start.cs is always in the map. Each listing name is both the key and the file under
   * games/<job>/: play("j1", 12, "mod.cs") maps "mod.cs" to games/j1/mod.cs. A repeated name
   * overwrites the earlier entry.
   */
  private static Map<String, byte[]> game(String job, String... listings) {
    Map<String, byte[]> files = new HashMap<>();
    files.put("start.cs", JobGame.listing("games/" + job + "/start.cs"));
    for (String name : listings) files.put(name, JobGame.listing("games/" + job + "/" + name));
    return files;
  }

  /**
   * find() walks the output from the start, so lines keep the order they were printed in. Output
   * with no stamped line gives an empty list.
   */
  private static List<String> printed(String out) {
    List<String> lines = new ArrayList<>();
    Matcher m = PRINTED.matcher(out);
    while (m.find()) lines.add(m.group(4));
    return lines;
  }

  @Test
  public void j1ModulesAndVmControl() throws Exception {
    // Lines from all 12 frames are in one list in print order, so the counts of repeated lines
    // such as "child a" and "ticker" are checked too.
    assertEquals(Arrays.asList("has Twice_1 true", "direct 42", "by name 8", "after unload false",
        "script start.cs", "self is object", "slice 50",
        "child a 1", "child a 2", "killed", // killed on the third frame
        "ticker", "ticker", "outer returned", // the bound child ends with Outer_0
        "root 1", "leaf", "child slice 70", "root 2", // the leaf ends with its parent, the root child lives on
        "focus true", "focus function Main_0", "runnable true", "focus false", "done"),
        play("j1", 12, "mod.cs"));
  }

  @Test
  public void j2ValuesAndContainers() throws Exception {
    assertEquals(Arrays.asList("array [x,30,10,20]", "index of 20: 2 length 3 [30,10,20]", "sorted [10,20,30]",
        "keys [1,2,3]", "values [10,20,30]", "key 2 removed, get 1: 10 length 2",
        "copy [[99,20,30]] original [[10,20,30]]", "cleared length 0",
        "queue size 3 front 1 back 3 size 1", "queue cleared 0", "types map decimal null",
        "to text 3.14 7 to int 42 -2 0 to float 2.5", "big bigger 24691357802", "removed from a number: jsnull"),
        play("j2", 3));
  }

  @Test
  public void j3PrintWithRunTimeAndDebugOnlyCode() throws Exception {
    // The raw output is kept here because the stamp is checked as well as the text.
    String out = JobGame.play(game("j3"), 8);
    assertEquals(Arrays.asList("normal line", "jsnull", "debug only 2", "done"), printed(out));
    Matcher m = PRINTED.matcher(out);
    // Only the first stamped line is checked. For "[00:01:05]" the stamp is 65 s, and it passes
    // only if Toolkit.getRunTime() is at least 65000 ms.
    assertTrue(m.find());
    // stamped with the run time, hh:mm:ss, which has gone on since
    int stamp = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60 + Integer.parseInt(m.group(3));
    assertTrue(stamp + " s", stamp * 1000L <= common.Toolkit.getRunTime());
  }

  @Test
  public void j4Strings() throws Exception {
    assertEquals(Arrays.asList("sub world", "split [a,b|c,d] parts 3", "index 1 3 -1", "replace a-b-c",
        "escaped cost $$5 and $$6"), play("j4", 3));
  }

  @Test
  public void j5EncodingsRoundTrip() throws Exception {
    assertEquals(Arrays.asList("url a+b%26c%3Dd%2F%C3%A9 back a b&c=d/é", "base64 aGVsbG8sIHdvcmxk back hello, world",
        "bad base64 ", "bad url ", "md5 900150983cd24fb0d6963f7d28e17f72",
        "rc4 mPoU89JA6gbCYT4= back secret text wrong key differs true"), play("j5", 3));
  }

  @Test
  public void j6Json() throws Exception {
    assertEquals(Arrays.asList("name ann level+1 8 x 3 tag 1 b rate decimal",
        "some {\"level\":7,\"name\":\"ann\",\"tags\":[\"a\",\"b\"]}", "all {\"k\":5}",
        "round trip {\"ok\":true,\"pos\":{\"x\":3}}", "broken jsnull"), play("j6", 3));
  }

  @Test
  public void j7MathsAndBitFields() throws Exception {
    assertEquals(Arrays.asList("sqrt 1.5 pow 1024.0 sin 0.50 cos 0.50 tan 1.00 atan2 135.0",
        "floor -2.0 ceil 2.0 round 3.0 -2.0 sqrt of -1 NaN", "field 188 set 41261",
        "overlap true [5,6,5,4] apart false []"), play("j7", 3));
  }

  @Test
  public void j8RandomWithSeedAndSavedState() throws Exception {
    assertEquals(Arrays.asList("seeded 24 59 79", "again  24 59 79", "next 68 18 72", "restored 68 18 72",
        "slot 2 24 59 79", "empty slot 68 18 72", "float 0.8385386 in 5..8 5 8 7"), play("j8", 3));
  }

  @Test
  public void j9TimeDateAndFrameTimer() throws Exception {
    List<String> lines = play("j9", 10);
    Calendar c = Calendar.getInstance();
    // 1700000000 s is turned into calendar fields in the JVM's default time zone. MONTH counts
    // from 0, hence the +1 in the expected text.
    c.setTimeInMillis(1700000000L * 1000);
    assertEquals(String.format("date [%d,%d,%d,%d,%d,%d]", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
        c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)),
        lines.get(1));
    String[] times = lines.get(0).split(" ");
    assertTrue(lines.get(0), Long.parseLong(times[2]) >= 0 && Math.abs(Long.parseLong(times[5]) - System.currentTimeMillis() / 1000) < 60);
    assertEquals("frames per second 10", lines.get(2));
    // five frames 100 ms apart (at the default 30 per second they take about 170 ms)
    assertTrue(lines.get(3), Integer.parseInt(lines.get(3).substring("5 frames took ".length())) >= 300);
    assertEquals("frames per second 0", lines.get(4)); // back to the default pace
  }

  @Test
  public void j10PagesAndStacks() throws Exception {
    assertEquals(Arrays.asList("stacks above the first 0 page start.cs index 0", "busy true", "tick",
        "menu index 1 loop 1 alpha 100 top page menu.cs", "start hello from menu", "reached 1 0", "alpha 100 40 100",
        "menu pass 1 of loop 2", "tick", "menu pass 2", "sub, top page sub.cs", // the push ran in the second pass
        "tick", "sub2, top page sub2.cs", "tick", "menu resumed, top page menu.cs", "tick", "sub3 trims",
        "tick", "tick", "menu stack closed, stacks above the first 0 busy true", "busy false"),
        play("j10", 20, "menu.cs", "sub.cs", "sub2.cs", "sub3.cs"));
  }

  @Test
  public void j11RecordsSavedInOneRunLoadInTheNext() throws Exception {
    assertEquals(Arrays.asList("file exists false", "load without a file false", "saved true, then level jsnull"),
        play("j11", 3));
    // The second play sees the record file left by the first, so the order of these two assertions
    // matters.
    assertEquals(Arrays.asList("file exists true",
        "loaded true level 7 name ann bag [1,two,2.5,true,{k:9}] missing jsnull",
        "after deleting bag: bag jsnull level 7", "file exists after delete false"), play("j11", 3));
  }

  @Test
  public void j12FilesAndResources() throws Exception {
    // The archive is added under a path outside games/j12, which play() cannot do. That is why
    // JobGame.play is called directly below.
    Map<String, byte[]> files = game("j12", "mod.cs");
    // a newer outline archive where the version list the script writes will point
    files.put("../out/2000/update.out", outline("mod.cs", JobGame.listing("games/j12/outline/mod.cs"),
        "mod2.cs", JobGame.listing("games/j12/outline/mod2.cs")));
    assertEquals(Arrays.asList("written, exists true", "deleted, exists false", "cleared: file false sub folder false folder true",
        "resource start.cs true mod2.cs false free space known true", "says: module from the patch",
        "outline loaded, resource mod2.cs true", "says: second module from the outline",
        "patch off, resource start.cs false", "patch on, resource start.cs true, says: module from the outline"),
        printed(JobGame.play(files, 3)));
  }

  /**
   * An outline archive (update.out / resource.out) holding the given scripts, gzipped as AdaIO
   * reads .cs entries: a count, then (name hash, offset, length) sorted by hash, then the data.
   */
  static byte[] outline(Object... nameAndBytes) throws IOException {
    // A TreeMap keyed by each name's hashCode orders the entries by signed int, which gives the
    // table its sorted-by-hash order. Two names with the same hash would keep only the later data.
    Map<Integer, byte[]> entries = new TreeMap<>();
    // Arguments come in pairs: a name at the even index and its bytes at the next. An odd count
    // throws ArrayIndexOutOfBoundsException at i + 1.
    for (int i = 0; i < nameAndBytes.length; i += 2) {
      ByteArrayOutputStream gz = new ByteArrayOutputStream();
      // Closing the GZIPOutputStream writes the gzip trailer, so toByteArray below sees a complete
      // stream.
      try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
        out.write((byte[]) nameAndBytes[i + 1]);
      }
      entries.put(nameAndBytes[i].hashCode(), gz.toByteArray());
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(bytes);
    // The header is the entry count, followed by 12 bytes per entry: hash, offset and length.
    d.writeInt(entries.size());
    // Offsets count from the start of the data area after the table, not from the file start.
    // Entries of 30 and 40 gzipped bytes get offsets 0 and 30.
    int offset = 0;
    for (Map.Entry<Integer, byte[]> e : entries.entrySet()) {
      d.writeInt(e.getKey());
      d.writeInt(offset);
      d.writeInt(e.getValue().length);
      offset += e.getValue().length;
    }
    // values() iterates in the same key order as entrySet(), so the data follow the table order
    // the offsets were computed in.
    for (byte[] data : entries.values()) d.write(data);
    return bytes.toByteArray();
  }
}
