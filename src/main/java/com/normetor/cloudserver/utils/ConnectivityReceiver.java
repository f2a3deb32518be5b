/*
 * Reports whether an active network exists and is connected, using the context held by App;
 * getActiveNetworkInfo returns null when no network is active, and that counts as offline.
 */
package com.normetor.cloudserver.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.normetor.cloudserver.App;

public class ConnectivityReceiver {

    public static boolean isConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
