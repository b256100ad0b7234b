package common;

import static org.junit.Assert.assertArrayEquals;

import core.NumVector;
import java.util.Arrays;
import org.junit.Test;

public class ActorBaseTest {
  static int[] values(NumVector v) {
    return Arrays.copyOf(v.elements, v.count);
  }

  @Test
  public void aFrameWithoutItsOwnKeyUsesTheRecordOfTheKeyBefore() {
    // records of stride 2, each headed by key << 5 | record count: key 1 (two), key 4 (one), key 8 (one)
    short[] data = {1 << 5 | 2, 10, 11, 12, 13, 4 << 5 | 1, 40, 41, 8 << 5 | 1, 80, 81};
    assertArrayEquals(new int[] {40, 41}, values(ActorBase.loadFrameStride(data, 4, 2)));
    assertArrayEquals(new int[] {10, 11, 12, 13}, values(ActorBase.loadFrameStride(data, 2, 2)));
    assertArrayEquals(new int[] {10, 11, 12, 13}, values(ActorBase.loadFrameStride(data, 0, 2)));
  }
}
