package common;

import static org.junit.Assert.assertEquals;

import engine.CommandRecorder;
import engine.ScriptAssembler;
import org.junit.After;
import org.junit.Test;

public class ScriptCommandsTest {
  static final String CLIP = ScriptAssembler.nameWithHash(123695623, 4);
  static final String CLOSE_CLIP = ScriptAssembler.nameWithHash(123695619, 0);

  @After
  public void tearDown() {
    RenderFixture.endFrame();
  }

  @Test
  public void clipBuiltInsOpenAndCloseTheClip() {
    RenderFixture.beginFrame();
    ScriptCommands page = new ScriptCommands(null, null);
    ScriptObj[] rect = {new ScriptObj(0f), new ScriptObj(0f), new ScriptObj(100f), new ScriptObj(50f)};
    for (int i = 0; i < 5; i++) { // more rounds than the recorder has clip levels
      page.invokeFunction2(null, CLIP, rect);
      assertEquals(4, CommandRecorder.clipCount);
      page.invokeFunction2(null, CLOSE_CLIP, new ScriptObj[0]);
      assertEquals(0, CommandRecorder.clipCount);
    }
  }
}
