package adapter;

import org.junit.Test;

public class AdaTaskTest {
  @Test
  public void stopWithoutStartIsQuiet() {
    AdaTask.threads = new AdaTask.TaskThread[4]; // as before any start
    AdaTask.stop();
  }
}
