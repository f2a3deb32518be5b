/*
 * Drives the server-choice screen under Robolectric. Each test launches the main screen and opens
 * the choice screen through openFromMain, which keeps the intent it started in the shared request
 * field. The test then works the list rows, the country spinner or the pull-to-refresh handler.
 * pick returns the chosen row to the main screen against that same request, so it needs an
 * openFromMain call on the current main field first; a later openFromMain replaces the request.
 */
package com.normetor.cloudserver.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.normetor.cloudserver.R;
import com.normetor.cloudserver.model.Server;
import com.normetor.cloudserver.utils.PreferencesHelper;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SelectServerTest extends AppTest {

    /**
     * The main screen of the current test; openFromMain and pick both act on it, so each test sets
     * it before opening the choice screen.
     */
    private MainActivity main;
    /**
     * The intent the main screen last started. pick needs it to hand the result back to the
     * request that started the choice screen.
     */
    private Intent request;

    /**
     * Clicks the change-server button and takes the intent it queued. It then builds the choice
     * screen from that intent with setup(), so the screen has gone through its start-up lifecycle
     * before any view is read.
     */
    private SelectServerActivity openFromMain() {
        main.findViewById(R.id.btn_change_server).performClick();
        request = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SelectServerActivity.class, request).setup().get();
    }

    /**
     * Assumes the toolbar background is a ColorDrawable; any other drawable makes the cast throw.
     */
    private static int toolbarColor(Activity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor();
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.list_view);
    }

    /**
     * Assumes the position has a bound view holder. findViewHolderForAdapterPosition gives null
     * for a row that is not laid out, and the .itemView access then throws.
     */
    private static View row(Activity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Collects the country text of every adapter row in order, so it works only while every row is
     * laid out at once.
     */
    private static List<String> countries(Activity activity) {
        List<String> countries = new ArrayList<>();
        for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++) {
            countries.add(text(row(activity, i), R.id.textview_country));
        }
        return countries;
    }

    /**
     * Clicking a row must finish the choice screen. Its result intent is then handed to the main
     * screen by hand, matched to the stored request, because the two activities are built
     * separately.
     */
    private void pick(SelectServerActivity select, int position) {
        row(select, position).performClick();
        assertTrue(select.isFinishing());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
    }

    /**
     * Idling after setSelection lets the work posted by the selection run before rows are read.
     */
    private void selectCountry(Activity activity, int position) {
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(position);
        idle();
    }

    @Test
    public void opensFromTheButtonOrTheDrawerWithTheOptimalEntryFirst() {
        main = launch();
        NavigationView navigation = main.findViewById(R.id.nav_view);
        // The drawer item is fired on the activity directly. Its intent is read before the button
        // click queues a second one, so request and fromDrawer are not mixed up.
        main.onNavigationItemSelected(navigation.getMenu().findItem(R.id.nav_server));
        Intent fromDrawer = shadowOf(main).getNextStartedActivity();
        SelectServerActivity select = openFromMain();
        assertEquals(request.getComponent(), fromDrawer.getComponent());

        assertEquals(select.getResources().getColor(R.color.colorPrimary), toolbarColor(select));
        // One row for each entry of StandInServers.SERVERS plus the optimal entry on top; with 10
        // servers the adapter would hold 11 items.
        assertEquals(StandInServers.SERVERS.length + 1, list(select).getAdapter().getItemCount());
        assertEquals("Optimal server", text(row(select, 0), R.id.textview_country));
        // With no server picked yet, the optimal entry carries the check mark and a country row
        // does not.
        assertTrue(visible(row(select, 0).findViewById(R.id.img_checked)));
        assertEquals("Japan", text(row(select, 1), R.id.textview_country));
        ImageView flag = row(select, 1).findViewById(R.id.img_flag);
        // getCreatedFromResId tells which drawable resource the flag image was loaded from.
        assertEquals(R.drawable.jp, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertFalse(visible(row(select, 1).findViewById(R.id.img_checked)));

        // Reusing the drawer intent with VPN_CONNECTED set shows that a connected state switches
        // the toolbar to colorPrimaryDisconnect.
        fromDrawer.putExtra("VPN_CONNECTED", true);
        select = Robolectric.buildActivity(SelectServerActivity.class, fromDrawer).setup().get();
        assertEquals(select.getResources().getColor(R.color.colorPrimaryDisconnect), toolbarColor(select));
    }

    @Test
    public void countryFilterShowsOnlyThatCountrysServers() {
        main = launch();
        SelectServerActivity select = openFromMain();
        Spinner spinner = select.findViewById(R.id.spinner);
        List<String> names = new ArrayList<>();
        // Spinner labels in adapter order: the All Countries entry, then one per country in the
        // served list.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) names.add((String) spinner.getAdapter().getItem(i));
        assertEquals(Arrays.asList("All Countries", "Dominican Republic", "Japan", "South Korea", "United States"), names);

        // Position 2 is Japan in the labels above. The filtered list then holds only its four
        // servers and has no optimal entry.
        selectCountry(select, 2);
        assertEquals(Arrays.asList("Japan", "Japan", "Japan", "Japan"), countries(select));
        // Going back to position 0 restores the full list with the optimal entry on top.
        selectCountry(select, 0);
        assertEquals(StandInServers.SERVERS.length + 1, list(select).getAdapter().getItemCount());
        assertEquals("Optimal server", text(row(select, 0), R.id.textview_country));
    }

    @Test
    public void pullToRefreshFetchesTheListAgainOnlyWhenOnline() throws Exception {
        main = launch();
        // An extra stored line with a country outside the served list. This gives six spinner
        // entries (All Countries, the four served countries and Peru) until a refresh replaces the
        // stored servers.
        database.putLine("stale,198.51.100.7,1,1,1,Peru,PE,1,1,1,1,2weeks,op,,Y2xpZW50", 0);
        SelectServerActivity select = openFromMain();
        Spinner spinner = select.findViewById(R.id.spinner);
        assertEquals(6, spinner.getAdapter().getCount());

        // the pull, as the layout hands it on (Robolectric never ends its animation)
        PtrFrameLayout pullToRefresh = select.findViewById(R.id.ptr_pull_to_refresh);
        PtrHandler handler = (PtrHandler) getField(PtrFrameLayout.class, pullToRefresh, "mPtrHandler");
        // onRefreshBegin is called by hand, and finishDownload lets that refresh complete before
        // the counts are read.
        handler.onRefreshBegin(pullToRefresh);
        finishDownload();
        // Five entries again: the Peru line is gone, so the refresh replaced the stored servers
        // rather than adding to them.
        assertEquals(5, spinner.getAdapter().getCount());
        assertEquals(StandInServers.SERVERS.length + 1, list(select).getAdapter().getItemCount());

        // Offline, the same pull gives the network error dialog instead of a new list.
        setNetwork(false);
        handler.onRefreshBegin(pullToRefresh);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(select.getString(R.string.network_error_message), text(dialog.getWindow().getDecorView(), android.R.id.message));
    }

    @Test
    public void pickedServerIsShownOnTheMainScreen() {
        // The first launch goes first so that start() makes a later launch, whose quiet refresh is
        // still open while the pick happens.
        launch();
        main = start();
        SelectServerActivity select = openFromMain();
        // Spinner position 1 is the Dominican Republic, so row 0 of the filtered list is one of
        // its servers.
        selectCountry(select, 1);
        pick(select, 0);
        // the later launch's quiet refresh ends after the pick
        finishDownload();
        assertEquals("Dominican Republic", text(main.getWindow().getDecorView(), R.id.textview_country));
        ImageView flag = main.findViewById(R.id.img_flag);
        assertEquals(R.drawable.dom, shadowOf(flag.getDrawable()).getCreatedFromResId());

        select = openFromMain();
        // Reopening passes the picked server as CURRENT_SERVER, and its IP is that of
        // StandInServers.SERVERS[6].
        assertEquals(StandInServers.SERVERS[6][1], ((Server) request.getParcelableExtra("CURRENT_SERVER")).getIp());
        // Row 0 of the unfiltered list is the optimal entry. Picking it puts the main screen back
        // to the cloud icon, and no VPN starts because none was connected.
        pick(select, 0);
        assertEquals("Optimal server", text(main.getWindow().getDecorView(), R.id.textview_country));
        assertEquals(R.drawable.ic_cloud_white, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertNull(nextVpnStart());
    }

    @Test
    public void pickWhileConnectedConnectsToAServerWithAnotherIp() {
        main = launch();
        // Connecting and running the started service first makes the later pick a switch of
        // server.
        main.findViewById(R.id.btn_connect).performClick();
        runStartedService();
        // Row 2 is chosen here, and the connected IP then becomes that of
        // StandInServers.SERVERS[1], with a new VPN start queued.
        pick(openFromMain(), 2);
        assertEquals(StandInServers.SERVERS[1][1], PreferencesHelper.getIpServerConnected());
        assertNotNull(nextVpnStart());

        SelectServerActivity select = openFromMain();
        // The check mark now follows the connected server rather than the optimal entry.
        assertTrue(visible(row(select, 2).findViewById(R.id.img_checked)));
        assertFalse(visible(row(select, 0).findViewById(R.id.img_checked)));
        // Picking the already connected row again leaves the IP unchanged, so no new VPN start is
        // made.
        pick(select, 2);
        assertNull(nextVpnStart());
    }
}
