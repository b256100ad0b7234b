/*
 * Maps the active network to one of eight fixed labels; "none" covers both no connection and any
 * failure along the way.
 */
package com.zenravio.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class HardwareState {

    /** Kind of the active network: "wifi", "2g", "3g", "4g", "5g", "mobile", "other" or "none". */
    public static String getNetwrokState(Context context) {
        // Any exception, such as a missing ACCESS_NETWORK_STATE permission, ends as "none" below.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A network that exists but is still connecting counts as none.
            if (info == null || !info.isConnected()) {
                return "none";
            }
            // This is checked before the mobile branch, so Wi-Fi never reaches the subtype switch.
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            // Ethernet, VPN and other non-mobile types give "other".
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return "other";
            }
            // Mobile subtypes are grouped by generation; for example, HSPA gives "3g".
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4g";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5g";
                // Unknown or newer subtypes fall back to "mobile" rather than being assigned a
                // generation.
                default:
                    return "mobile";
            }
        } catch (Exception e) {
            return "none";
        }
    }
}
