/*
 * Reads and writes a few values in the app's default shared preferences through the context held
 * by App. Writes use apply, so a value is visible at once and reaches disk later. A value never
 * written reads as false, or as an empty string for the IP.
 */
package com.normetor.cloudserver.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.normetor.cloudserver.App;

public class PreferencesHelper {

    private static final String FIRST_DOWNLOADED = "FIRST_DOWNLOADED";
    private static final String IP_SERVER_CONNECTED = "IP_SERVER_CONNECTED";
    private static final String OPTIMAL_SERVER = "OPTIMAL_SERVER";

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getContext());
    }

    public static boolean firstDownloaded() {
        return preferences().getBoolean(FIRST_DOWNLOADED, false);
    }

    public static void setFirstDownloaded() {
        preferences().edit().putBoolean(FIRST_DOWNLOADED, true).apply();
    }

    public static String getIpServerConnected() {
        return preferences().getString(IP_SERVER_CONNECTED, "");
    }

    public static void setIpServerConnected(String ip) {
        preferences().edit().putString(IP_SERVER_CONNECTED, ip).apply();
    }

    public static boolean isOptimalServer() {
        return preferences().getBoolean(OPTIMAL_SERVER, false);
    }

    public static void setOptimalServer(boolean optimalServer) {
        preferences().edit().putBoolean(OPTIMAL_SERVER, optimalServer).apply();
    }
}
