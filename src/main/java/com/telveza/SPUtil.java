/*
 * Static helpers that read and write single string and boolean values in the private
 * shared-preferences file "my_sp"; each setter commits synchronously and ignores the result commit
 * returns.
 */
package com.telveza;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtil {
    public static void spSetStr(Context context, String key, String value){
        SharedPreferences sp = context.getSharedPreferences("my_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(key,value);
        edit.commit();
    }

    /**
     * value is the default returned when key is absent.
     */
    public static String spGetStr(Context context, String key, String value){
        SharedPreferences sp = context.getSharedPreferences("my_sp",Context.MODE_PRIVATE);

        return sp.getString(key,value);
    }

    public static void spSetBoolean(Context context, String key, Boolean state){
        SharedPreferences sp = context.getSharedPreferences("my_sp",Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(key,state);
        edit.commit();
    }

    public static boolean spGetBoolean(Context context, String key){
        SharedPreferences sp = context.getSharedPreferences("my_sp",Context.MODE_PRIVATE);

        // Absent keys read as false.
        return sp.getBoolean(key,false);
    }
}
