/*
 * Assembles an edition.cs whose Main_0 sets the globals TotalMemory to 262144 and VideoMemory to
 * 8192, and writes it into the given patch folder. It then builds a GsManager with an Extend whose
 * invokeFunction always returns false and whose destroy and restart do nothing.
 */
package engine;

import adapter.PatchFiles;
import common.Extend;
import java.io.File;

/** Test helper: boots a GsManager whose edition.cs sets the memory budgets. */
public final class EngineBoot {
  private EngineBoot() {}

  public static GsManager boot(File root) throws Exception {
    PatchFiles.put(root, "edition.cs", ScriptAssembler.assemble(String.join("\n",
        "function Main_0",
        "  str \"TotalMemory\"", "  int 1", "  int 262144", "  put global",
        "  str \"VideoMemory\"", "  int 1", "  int 8192", "  put global",
        "  null", "  ret")));
    return new GsManager(null, null, new Extend() {
      public boolean invokeFunction(GsVM vm, String name, Object params, Object result) {
        return false;
      }

      public void destroy() {}

      public void restart() {}
    });
  }
}
