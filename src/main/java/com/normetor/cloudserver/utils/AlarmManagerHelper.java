/*
 * Keeps the stored server list fresh in the background. scheduleDownloadServers sets an inexact
 * repeating alarm that broadcasts to this receiver, first about an hour after the call and then
 * roughly hourly. When a network is up, onReceive downloads the list on a new thread, clears the
 * table and stores each line through DatabaseHelper.putLine. goAsync keeps the broadcast alive
 * until that thread calls finish.
 */
package com.normetor.cloudserver.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.normetor.cloudserver.database.DatabaseHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Schedules the periodic download of the server list, and receives its alarm.
 */
public class AlarmManagerHelper extends BroadcastReceiver {

    private static final String FILE_URL = "https://www.vpngate.net/api/iphone/";

    // The same PendingIntent replaces any alarm already set, so scheduling twice keeps one alarm.
    public static void scheduleDownloadServers(Context context) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, AlarmManagerHelper.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot, sleep included, and does not wake the device, so an
        // alarm that falls due during sleep is delivered at the next wake.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pendingIntent);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // With no network this alarm does nothing, and the table keeps its old rows until a later
        // alarm.
        if (!ConnectivityReceiver.isConnected()) return;

        // Without goAsync the broadcast could be ended once onReceive returns, before the thread
        // is done.
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(FILE_URL).openStream()));
                    // The whole file is read before the table is cleared, so an IOException while
                    // downloading skips clearTable and the old list stays in place.
                    List<String> lines = new ArrayList<>();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lines.add(line);
                    }
                    reader.close();

                    DatabaseHelper databaseHelper = new DatabaseHelper(context);
                    databaseHelper.clearTable();
                    // the first two lines are skipped
                    for (int i = 2; i < lines.size(); i++) {
                        // 0 marks each downloaded row as not optimal.
                        databaseHelper.putLine(lines.get(i), 0);
                    }
                    databaseHelper.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached after a successful download and after an IOException alike.
                pendingResult.finish();
            }
        }).start();
    }
}
