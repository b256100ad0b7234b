/*
 * Boots an engine in a temporary folder and gives it a GameExtend and an application proxy. The
 * proxy records each name it is asked and declines with false. Script functions are then called by
 * name: the extension's seed names succeed without reaching the proxy, and an unknown name reaches
 * the proxy and then fails with EngineException.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import adapter.AdaApplication;
import common.ScriptCommands;
import common.ScriptObj;
import engine.EngineBoot;
import engine.EngineException;
import engine.GsManager;
import game.GameExtend;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A name no engine layer knows goes to the game's extension, then the application, then fails. */
public class AppDispatchTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void unknownNamesGoToTheExtensionThenTheApplicationThenFail() throws Exception {
    GsManager manager = EngineBoot.boot(tmp.getRoot());
    List<String> asked = new ArrayList<>();
    manager.extend = new GameExtend();
    manager.application = (AdaApplication) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AdaApplication.class}, (proxy, method, args) -> {
          // Every proxy method is taken to receive the function name as its first argument.
          asked.add((String) args[0]);
          return false;
        });
    ScriptCommands page = new ScriptCommands(manager, null);

    page.invokeFunction2(null, "ExtRandomSeed_1", new ScriptObj[] {new ScriptObj(7)});
    // The 7 set one call earlier comes back, so both names are served by the extension and the
    // proxy is never asked.
    assertEquals(7, page.invokeFunction2(null, "ExtRandomGetSeed_0", new ScriptObj[0]).getNum());
    try {
      page.invokeFunction2(null, "NoSuchName_0", new ScriptObj[0]);
      fail();
    } catch (EngineException e) {
      assertEquals("Invalid function :NoSuchName_0", e.getMessage());
    }
    assertEquals("[NoSuchName_0]", asked.toString()); // the extension answered its own names
  }
}
