/*
 * Checks MemoryBuffer's accounting and eviction using Entry objects that report a fixed size and
 * discardability and record whether dispose was called. The tests show that new entries go to the
 * front of the element list, that eviction runs from the tail and disposes what it removes, and
 * that getDiscardableMemory and what freeMemory frees agree.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MemoryBufferTest {

  /**
   * Minimal memory item: size and discardability are fixed at construction, and dispose only sets
   * a flag the tests read.
   */
  static final class Entry implements MemoryC {
    final int size;
    final boolean discardable;
    boolean disposed;

    Entry(int size, boolean discardable) {
      this.size = size;
      this.discardable = discardable;
    }

    public void dispose() {
      disposed = true;
    }

    public boolean isDiscardable() {
      return discardable;
    }

    public int getMemory() {
      return size;
    }
  }

  @Test
  public void freeMemoryEvictsWhatGetDiscardableMemoryCountsEvenTheNewestEntry() {
    // The third argument is the byte limit put checks against; 1000 is above the 400 bytes put
    // below, so nothing is evicted on entry.
    MemoryBuffer buffer = new MemoryBuffer("test", 0, 1000);
    Entry kept = new Entry(300, false);
    Entry newest = new Entry(100, true);
    buffer.put(kept);
    buffer.put(newest);

    // The only discardable bytes are in entry 0, which was counted but never evicted, so
    // GsMMC.applyMemory picked this buffer again and again.
    assertEquals(100, buffer.getDiscardableMemory());
    // Asking for 50 frees the whole 100-byte entry, since entries go whole; the 300
    // non-discardable bytes stay.
    assertEquals(100, buffer.freeMemory(50));
    assertTrue(newest.disposed);
    assertEquals(300, buffer.usedMemory);
    assertEquals(1, buffer.getElements().size());
    // With nothing discardable left, freeMemory frees nothing and returns 0.
    assertEquals(0, buffer.freeMemory(50));
  }

  @Test
  public void putEvictsFromTheTailBeforeQueuingTheNewEntry() {
    MemoryBuffer buffer = new MemoryBuffer("test", 0, 800);
    Entry oldest = new Entry(400, true);
    Entry middle = new Entry(300, true);
    buffer.put(oldest);
    buffer.put(middle);
    Entry incoming = new Entry(150, true);
    buffer.put(incoming);

    // 850 > 800 frees max(50, 100) from the tail: the oldest entry goes, the others stay
    assertTrue(oldest.disposed);
    assertTrue(!middle.disposed && !incoming.disposed);
    assertEquals(450, buffer.usedMemory);
    // The newest entry sits at index 0, so the tail holds the oldest.
    assertEquals(incoming, buffer.getElements().get(0));
  }
}
