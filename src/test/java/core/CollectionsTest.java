/*
 * Exercises the core collections. HashMap must grow, find entries after deletes and return
 * replaced values. ObjVector.mergeSort must order with a stable predicate. PriorityQueue must keep
 * its order through appends, moveToFirst, removeLast and set. dump walks the queue's circular list
 * from its header sentinel to print its order.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CollectionsTest {

  @Test
  public void hashMapKeepsGrowingAndFindsEntriesAfterPutsAndDeletes() {
    HashMap map = new HashMap();
    for (int i = 0; i < 1000; i++)
      map.put("key" + i, i);
    // 1000 entries at a 75% load factor need at least 1334 buckets: the map grows past its first resize.
    assertTrue("table " + map.table.length, map.table.length >= 2048);
    assertTrue(map.threshold < map.table.length);
    // del returns the removed value; dropping every even key leaves 500 of 1000.
    for (int i = 0; i < 1000; i += 2)
      assertEquals(i, map.del("key" + i));
    assertEquals(500, map.size());
    for (int i = 0; i < 1000; i++) {
      if (i % 2 == 0)
        assertFalse(map.containsKey("key" + i));
      else
        assertEquals(i, map.get("key" + i));
    }
    // put on an existing key returns the old value, 7.
    assertEquals(7, map.put("key7", 70));
    assertEquals(70, map.get("key7"));
    assertNull(map.get("absent"));
  }

  @Test
  public void mergeSortOrdersByComparableAndKeepsEqualsStable() {
    ObjVector v = new ObjVector();
    int[][] items = {{5, 0}, {1, 1}, {4, 2}, {1, 3}, {9, 4}, {0, 5}, {4, 6}};
    for (int[] item : items)
      v.append(item);
    // true means a must come after b
    v.mergeSort(0, v.size(), (a, b) -> ((int[]) a)[0] > ((int[]) b)[0]);
    int[] keys = new int[v.size()];
    int[] order = new int[v.size()];
    for (int i = 0; i < v.size(); i++) {
      keys[i] = ((int[]) v.get(i))[0];
      order[i] = ((int[]) v.get(i))[1];
    }
    assertEquals("[0, 1, 1, 4, 4, 5, 9]", java.util.Arrays.toString(keys));
    assertEquals("[5, 1, 3, 2, 6, 0, 4]", java.util.Arrays.toString(order));
  }

  @Test
  public void queuesKeepOrderAndPriorityQueueMovesToFrontWhatItHolds() {
    PriorityQueue q = new PriorityQueue();
    q.appendLast("b");
    q.appendLast("c");
    q.appendFirst("a");
    assertEquals("a", q.getFirst());
    assertEquals("c", q.getLast());
    // moveToFirst returns the element it moved, or null when it is absent, including after
    // removeLast or set has taken it out.
    assertEquals("c", q.moveToFirst("c"));
    assertEquals("[c, a, b]", dump(q));
    assertEquals("a", q.moveToFirst("a"));
    assertEquals("[a, c, b]", dump(q));
    assertNull(q.moveToFirst("z"));
    assertEquals("b", q.removeLast());
    assertNull(q.moveToFirst("b"));
    assertEquals(2, q.size());
    // set returns the value it replaced, "c", which is why "c" can no longer be moved.
    assertEquals("c", q.set(1, "d"));
    assertEquals("d", q.moveToFirst("d"));
    assertNull(q.moveToFirst("c"));
    assertEquals("[d, a]", dump(q));
  }

  private static String dump(ObjQueue q) {
    StringBuilder sb = new StringBuilder("[");
    // The list is circular, so the walk stops once it is back at the header.
    for (ObjQueue.Node n = q.header.next; n != q.header; n = n.next)
      sb.append(sb.length() > 1 ? ", " : "").append(n.obj);
    return sb.append(']').toString();
  }
}
