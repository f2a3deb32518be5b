/*
 * Covers how the server list reaches the database: the first download with its progress dialog, an
 * offline first launch, the quiet refresh on later launches, an unreadable list and the refresh
 * alarm. storedIps reads the IPs back from the database, and listIps takes them from
 * StandInServers.SERVERS. Comparing the two shows that the stored list was replaced, in the served
 * order. alarms gives the Robolectric shadow of the alarm service, and its scheduled count shows
 * how many refresh alarms are set.
 */
package com.normetor.cloudserver.activity;

import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.normetor.cloudserver.R;
import com.normetor.cloudserver.model.Server;
import com.normetor.cloudserver.utils.AlarmManagerHelper;
import com.normetor.cloudserver.utils.PreferencesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServerListTest extends AppTest {

    private List<String> storedIps() {
        List<String> ips = new ArrayList<>();
        for (Server server : database.getServers()) ips.add(server.getIp());
        return ips;
    }

    private List<String> listIps() {
        List<String> ips = new ArrayList<>();
        // Column 1 of each row of StandInServers.SERVERS is its IP.
        for (String[] server : StandInServers.SERVERS) ips.add(server[1]);
        return ips;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void firstLaunchDownloadsTheListAndShowsTheOptimalServer() throws Exception {
        MainActivity activity = start();
        // The progress dialog shown by start() is taken before any download work runs.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        downloads.runAll();
        List<String> titles = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The main looper runs one task at a time and the title is read after each one, so the
        // passing titles are kept; idling in one go would leave only the last.
        while (!looper.isIdle()) {
            looper.runOneTask();
            titles.add(shadowOf(dialog).getTitle().toString());
        }
        // A further second of looper time lets delayed main-thread work run before the checks.
        looper.idleFor(Duration.ofSeconds(1));

        assertTrue(titles.contains("Downloading 100%"));
        // The last title seen is Parsing, which comes after the download percentages.
        assertEquals("Parsing", titles.get(titles.size() - 1));
        assertFalse(dialog.isShowing());
        // Stored IPs equal the served list, in the same order.
        assertEquals(listIps(), storedIps());
        assertTrue(PreferencesHelper.firstDownloaded());
        assertEquals(1, alarms().getScheduledAlarms().size());
        // Waits on a condition rather than asserting at once, because the lookup requests arrive
        // off the main looper.
        waitFor(() -> StandInServers.lookupRequests.size() == 3);

        ImageView flag = activity.findViewById(R.id.img_flag);
        assertEquals(R.drawable.ic_cloud_white, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertEquals("Optimal server", ((TextView) activity.findViewById(R.id.textview_country)).getText().toString());
        assertTrue(visible(activity.findViewById(R.id.btn_connect)));

        activity.findViewById(R.id.btn_change_server).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectServerActivity.class.getName(), intent.getComponent().getClassName());
        Server current = intent.getParcelableExtra("CURRENT_SERVER");
        assertEquals(StandInServers.SERVERS[0][1], current.getIp());
        assertTrue(current.isOptimalServer());
        // The default of true means this passes only if the extra is present and false.
        assertFalse(intent.getBooleanExtra("VPN_CONNECTED", true));
    }

    @Test
    public void firstLaunchWithoutNetworkShowsAnErrorThatClosesTheScreen() {
        // The network is off before the first launch, so there is no stored list to fall back on.
        setNetwork(false);
        MainActivity activity = launch();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.network_error_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button closes the screen; idle lets the dismiss and the finish run.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // The refresh alarm is still set even though nothing was stored.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertTrue(database.getServers().isEmpty());
    }

    @Test
    public void laterLaunchShowsTheStoredListAndRefreshesItQuietlyWhenOnline() {
        // One stored Japan server and the first-download flag make this launch a later one rather
        // than a first.
        database.putLine("stored,198.51.100.7,1,1,1,Japan,JP,1,1,1,1,2weeks,op,,Y2xpZW50", 0);
        PreferencesHelper.setFirstDownloaded();

        setNetwork(false);
        MainActivity offline = launch();
        offline.findViewById(R.id.btn_change_server).performClick();
        // Offline, the only stored server becomes the current one, marked optimal, and the stored
        // list is left as it was.
        Server current = shadowOf(offline).getNextStartedActivity().getParcelableExtra("CURRENT_SERVER");
        assertEquals("198.51.100.7", current.getIp());
        assertTrue(current.isOptimalServer());
        assertEquals(1, database.getServers().size());

        setNetwork(true);
        launch();
        // No dialog: a later launch refreshes without the progress dialog of a first download.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(listIps(), storedIps());

        // a refresh that breaks off keeps the stored list
        StandInServers.cutList = true;
        // The stored list is already the full one from the launch before. Equality afterwards
        // therefore shows that the broken-off refresh kept it.
        launch();
        assertEquals(listIps(), storedIps());
    }

    @Test
    public void unreadableListShowsTheReadError() {
        // With the list stopped, the launch ends in the read-file error dialog rather than the
        // network one.
        StandInServers.stopList();
        launch();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.read_file_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void alarmReplacesTheStoredListOnlyWhenOnline() throws Exception {
        AlarmManagerHelper.scheduleDownloadServers(app);
        // Scheduling twice still leaves one alarm, so the second call replaces the first instead
        // of adding to it.
        AlarmManagerHelper.scheduleDownloadServers(app);
        assertEquals(1, alarms().getScheduledAlarms().size());
        // The broadcast intent is taken from the alarm's PendingIntent so it can be sent by hand.
        Intent alarm = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
        database.putLine("stale,198.51.100.8,1,1,1,Japan,JP,1,1,1,1,2weeks,op,,Y2xpZW50", 0);

        setNetwork(false);
        app.sendBroadcast(alarm);
        idle();
        // The sleep gives work started off the main thread time to run. The stale line is then
        // shown to still be the only entry.
        Thread.sleep(300);
        assertEquals(1, database.getServers().size());

        setNetwork(true);
        app.sendBroadcast(alarm);
        idle();
        // Online, the broadcast replaces the stale line with the served list; the check waits
        // because that happens off the main thread.
        waitFor(() -> storedIps().equals(listIps()));
    }
}
