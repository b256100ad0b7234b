package com.zenravio.sdk.moudles;

import android.content.Context;

/**
 * Addresses and ids of the account SDK's servers. None is fixed here: they come from settings
 * (system properties), so a run points them at its own server:
 * <ul>
 * <li>sdk.ca.server: base URL of the account/tracking server (default http://127.0.0.1:18080)</li>
 * <li>sdk.crash.server: crash collector host (default: sdk.ca.server)</li>
 * <li>sdk.ca.gameid: the game id sent with every report (default 1)</li>
 * </ul>
 */
public class CAConstants {
    public static String URL_Server = setting("sdk.ca.server", "http://127.0.0.1:18080");
    public static String URL_listenCrash = setting("sdk.crash.server", URL_Server);
    public static String URL_Realname_gameId = setting("sdk.ca.gameid", "1");

    public static String[] URL_log_common = {URL_Server + "/log/common"};
    public static String[] URL_log_active = {URL_Server + "/log/active"};
    public static String[] URL_log_create_role = {URL_Server + "/log/createrole"};
    public static String[] URL_log_login = {URL_Server + "/log/login"};
    public static String[] URL_log_reglogin = {URL_Server + "/log/reglogin"};
    public static String[] URL_qrcode = {URL_Server + "/qrcode"};

    private static String setting(String key, String def) {
        String v = System.getProperty(key);
        return v == null || v.length() == 0 ? def : v;
    }

    /** A resource of the app looked up by name and type ("string"), or null when there is none. */
    public static String getString(Context context, String name, String type) {
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        if (id == 0) {
            return null;
        }
        return context.getString(id);
    }
}
