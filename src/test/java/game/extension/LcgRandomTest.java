/*
 * Checks LcgRandom. Two generators given one seed return the same values, and a seed read with
 * getSeed and set on another generator resumes the same sequence. nextInt, nextIntInRange and
 * nextFloat stay within their ranges, and a reversed range throws.
 */
package game.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LcgRandomTest {

  @Test
  public void aSeedRepeatsItsSequenceAndASavedSeedResumesIt() {
    LcgRandom a = new LcgRandom(12345);
    LcgRandom b = new LcgRandom(12345);
    for (int i = 0; i < 5; i++)
      assertEquals(a.nextInt(1000), b.nextInt(1000));
    int saved = a.getSeed();
    // Comparing float bits is exact, so the resumed generator must give the very same float.
    int[] next = {a.nextInt(100), a.nextIntInRange(3, 7), Float.floatToIntBits(a.nextFloat())};
    b.setSeed(saved);
    assertEquals(next[0], b.nextInt(100));
    assertEquals(next[1], b.nextIntInRange(3, 7));
    assertEquals(next[2], Float.floatToIntBits(b.nextFloat()));
  }

  @Test
  public void valuesStayInRange() {
    LcgRandom r = new LcgRandom(99);
    for (int i = 0; i < 2000; i++) {
      int n = r.nextInt(6);
      // nextInt(6) counts from 1 to 6, not from 0 to 5.
      assertTrue(n >= 1 && n <= 6);
      int m = r.nextIntInRange(3, 5);
      assertTrue(m >= 3 && m <= 5);
      float f = r.nextFloat();
      assertTrue(f >= 0f && f < 1f);
    }
  }

  @Test(expected = RuntimeException.class)
  public void anEmptyRangeIsRefused() {
    new LcgRandom(1).nextIntInRange(5, 4);
  }
}
