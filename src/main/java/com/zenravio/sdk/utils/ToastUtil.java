package com.zenravio.sdk.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    /** duration: Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). Call it on the main thread. */
    public static void show(Context context, String msg, int duration) {
        Toast.makeText(context, msg, duration).show();
    }
}
