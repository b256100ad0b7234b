/*
 * Checks that requesting a resource whose file is missing queues it for download just once, and
 * that once the file appears in the patch folder a fully loaded animation of that name turns up on
 * Animation.lock. The test polls for that, so the load happens off the test thread.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import adapter.PatchFiles;
import engine.Animation;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolkitResourceTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Counts queued entries whose string equals name, reading the queue only while holding
   * Toolkit.downloadLock.
   */
  static int pending(String name) {
    int n = 0;
    synchronized (Toolkit.downloadLock) {
      for (int i = 0; i < Toolkit.pendingDownloads.size(); i++)
        if (name.equals(((ScriptObj) Toolkit.pendingDownloads.get(i)).getStr())) n++;
    }
    return n;
  }

  @Test
  public void aRequestedResourceIsQueuedOnceAndSwappedInWhenItsFileArrives() throws Exception {
    // Writing an unrelated file sets up the patch folder, so late.ae is absent at first.
    PatchFiles.put(tmp.getRoot(), "other.txt", new byte[0]); // an empty patch folder
    Toolkit.loadResource("late.ae");
    Toolkit.loadResource("late.ae");
    assertEquals(1, pending("late.ae"));

    // the script downloads it: an animation with no strings, refs or tracks
    PatchFiles.put(tmp.getRoot(), "late.ae", new byte[8]);
    // Polls at most 100 times, 50 ms apart (about 5 s), for the loaded animation.
    for (int i = 0; i < 100 && Animation.lock.size() == 0; i++)
      Thread.sleep(50);
    Animation full;
    synchronized (Animation.lock) {
      full = (Animation) Animation.lock.removeFirst();
    }
    assertEquals("late.ae", full.animName);
    assertFalse(full.outlineOnly);
  }
}
