package panda0.natalia.crasher.android.util;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Network and root state as numbers for the script's MachineState action.
 */
public class HardwareState {
    public static final int NET_NONE = 0, NET_WIFI = 1, NET_2G = 2, NET_3G = 3, NET_4G = 4, NET_5G = 5,
            NET_OTHER = 9;

    /** NET_NONE, NET_WIFI, NET_2G..NET_5G, or NET_OTHER for any other link. */
    public static int getNetwrokState(Context context) {
        String kind = com.zenravio.sdk.utils.HardwareState.getNetwrokState(context);
        switch (kind) {
            case "none":
                return NET_NONE;
            case "wifi":
                return NET_WIFI;
            case "2g":
                return NET_2G;
            case "3g":
                return NET_3G;
            case "4g":
                return NET_4G;
            case "5g":
                return NET_5G;
            default:
                return NET_OTHER;
        }
    }

    private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su",
            "/vendor/bin/su", "/su/bin/su" };

    /** 1 when the device looks rooted (an su binary, or a system signed with test keys), else 0. */
    public static int getRootState(Context context) {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return 1;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return 1;
            }
        }
        return 0;
    }
}
