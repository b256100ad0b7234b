package platform.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One value under a key in a named private preferences file.
 */
public class SharedPreferencesUtil {

	/** The stored text, or null when the key was never saved. */
	public static String find(Context context, String file, String key) {
		SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		return sp.getString(key, null);
	}

	public static void save(Context context, String file, String key, String value) {
		SharedPreferences sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
		sp.edit().putString(key, value).commit();
	}
}
