package platform.common;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class MemorySpaceCheck {

	/**
	 * Free bytes on the shared (external) storage, where the game keeps its files; the data partition's when
	 * no shared storage is mounted.
	 */
	public static long getSDAvailableSize() {
		File dir;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = Environment.getExternalStorageDirectory();
		} else {
			dir = Environment.getDataDirectory();
		}
		StatFs stat = new StatFs(dir.getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}
}
