package extend;

import adapter.AdaIO;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Ext_Zip {

	public static void unzipFile(String filePath, String outPath) throws IOException {
		// Paths are appended to the base directory as plain strings, with no separator added.
		File zipFile = new File(AdaIO.getBaseDirectory() + filePath);
		File parent = new File(AdaIO.getBaseDirectory() + outPath);

		if (!parent.exists()) {
			// mkdir creates only the last level, so the parent of outPath must already exist.
			parent.mkdir();
		}

		ZipFile zip = new ZipFile(zipFile);

		Enumeration<? extends ZipEntry> entries = zip.entries();
		// One 1 KB buffer is reused for every entry.
		byte[] buffer = new byte[1024];

		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			// skip entries whose path would leave the output directory
			if (!new File(parent, entry.getName()).getCanonicalPath().startsWith(parent.getCanonicalPath() + File.separator)) {
				continue;
			}
			// directory entries only need their folder created
			if (entry.isDirectory()) {
				new File(parent, entry.getName()).mkdirs();
				continue;
			}
			File file = parent;
			String path = file.getAbsolutePath();
			// Entry names use '/'. Every part but the last is a folder, created before the file is
			// written.
			String[] directs = entry.getName().split("/");

			file = new File(path);
			if (directs.length > 1) {
				for (int i = 0; i < directs.length - 1; i++) {
					path = directs[i];
					file = new File(file, path);
				}
			}
			if (!file.exists()) {
                file.mkdirs();
			}
			file = new File(file, directs[directs.length - 1]);

			try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
					InputStream is = new BufferedInputStream(zip.getInputStream(entry))) {
				int readLen = 0;

				while ((readLen = is.read(buffer, 0, 1024)) != -1) {
					os.write(buffer, 0, readLen);
				}
			}
		}
		zip.close();
	}
}
