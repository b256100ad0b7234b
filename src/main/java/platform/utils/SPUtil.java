/*
 * Stores and reads string and boolean values in one private SharedPreferences file, "my_sp", which
 * is opened again on every call.
 */
package platform.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * sharedPreference工具类
 */
public class SPUtil {
	
	/**
	 * 保存字符串类型信息到sp
	 */
	public static void spSetStr(Context context , String key , String value){
		SharedPreferences sp = context.getSharedPreferences("my_sp", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(key, value);
		// commit writes synchronously; its boolean result is ignored.
		edit.commit();
	}
	/**
	 * 取出字符串类型
	 */
	public static String spGetStr(Context context , String key){
		SharedPreferences sp = context.getSharedPreferences("my_sp", Context.MODE_PRIVATE);
		// A missing key returns the empty string, not null.
		return sp.getString(key, "");
	}
	/**
	 * 保存布尔类型信息到sp
	 */
	public static void spSetBoolean(Context context , String key , Boolean value){
		SharedPreferences sp = context.getSharedPreferences("my_sp", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		// value is unboxed here, so a null Boolean throws NullPointerException.
		edit.putBoolean(key, value);
		edit.commit();
	}
	/**
	 * 取出布尔类型
	 */
	public static boolean spGetBoolean(Context context , String key){
		SharedPreferences sp = context.getSharedPreferences("my_sp", Context.MODE_PRIVATE);
		// A missing key returns false.
		return sp.getBoolean(key, false);
	}

}
