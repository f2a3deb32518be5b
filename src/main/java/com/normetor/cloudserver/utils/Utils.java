/*
 * Static helpers that give an identifier for this installation, the device's manufacturer and
 * model, and the package name.
 */
package com.normetor.cloudserver.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.UUID;

public class Utils {

    // An id made once for this installation
    public static String getIdDevice(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String id = preferences.getString("ID_DEVICE", null);
        // Only the first call makes and stores a random UUID; later calls return that stored value
        // until the app's data is cleared.
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("ID_DEVICE", id).apply();
        }
        return id;
    }

    public static String getDeviceUniqueID(Context context) {
        // Built only from manufacturer and model, so it is the same on every device of one model;
        // context is not read.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getPackage(Context context) {
        return context.getPackageName();
    }
}
