package adapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test helper: serves resource files to AdaIO.getResourceContent from a patch folder. */
public final class PatchFiles {
  private PatchFiles() {}

  public static void put(File root, String name, byte[] content) throws IOException {
    AdaIO.baseDirectory = root.getAbsolutePath() + "/";
    AdaIO.usePatch(true);
    File patch = new File(root, AdaIO.PatchDirectory);
    patch.mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(patch, name))) {
      out.write(content);
    }
  }
}
