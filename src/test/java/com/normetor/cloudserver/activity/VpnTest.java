/*
 * Follows the connect button through the VPN lifecycle on the main screen: connecting to the
 * optimal server, a refused permission, a bad profile, no network, disconnect and cancel, a
 * dropped connection, and a screen made again while connected. Each test keeps its main screen in
 * the activity field, which clickConnect and the UI checks read. runServiceAndConnect runs the
 * started service and then advances the main looper a second, so the connected state reaches the
 * views. assertDisconnectedUi is the shared check that the screen is back to idle.
 */
package com.normetor.cloudserver.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.normetor.cloudserver.R;
import com.normetor.cloudserver.utils.PreferencesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

import standin.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VpnTest extends AppTest {

    private MainActivity activity;

    private void clickConnect() {
        activity.findViewById(R.id.btn_connect).performClick();
    }

    private void runServiceAndConnect() {
        runStartedService();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void assertDisconnectedUi() {
        assertTrue(visible(activity.findViewById(R.id.btn_connect)));
        assertFalse(visible(activity.findViewById(R.id.progress_bar)));
        assertFalse(visible(activity.findViewById(R.id.img_checked)));
    }

    private String disconnectText() {
        return ((Button) activity.findViewById(R.id.btn_disconnect)).getText().toString();
    }

    @Test
    public void connectsToTheOptimalServer() {
        activity = launch();
        clickConnect();
        assertTrue(visible(activity.findViewById(R.id.progress_bar)));
        // While connecting, the disconnect button reads Cancel.
        assertEquals("Cancel", disconnectText());
        // The connect click stores the chosen server, the first served entry, as the optimal one
        // before the service runs.
        assertEquals(StandInServers.SERVERS[0][1], PreferencesHelper.getIpServerConnected());
        assertTrue(PreferencesHelper.isOptimalServer());

        runServiceAndConnect();
        assertTrue(visible(activity.findViewById(R.id.img_checked)));
        assertFalse(visible(activity.findViewById(R.id.progress_bar)));
        assertEquals("Disconnect", disconnectText());
        // The connected toolbar takes colorPrimaryDisconnect.
        assertEquals(activity.getResources().getColor(R.color.colorPrimaryDisconnect),
                ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());

        // the IP-check page, offered while connected
        assertTrue(visible(activity.findViewById(R.id.btn_open_browser)));
        activity.findViewById(R.id.btn_open_browser).performClick();
        assertEquals("https://www.myip.com/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void refusedVpnPermissionBringsBackTheDisconnectedUi() {
        // A non-null prepare intent makes VpnService.prepare ask for permission, so the app starts
        // that intent for a result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        activity = launch();
        clickConnect();
        Intent prepare = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answering with RESULT_CANCELED must undo the connecting UI and start no VPN.
        shadowOf(activity).receiveResult(prepare, Activity.RESULT_CANCELED, null);

        assertDisconnectedUi();
        assertNull(nextVpnStart());
    }

    @Test
    public void serverWithAnUnreadableConfigStartsNothing() {
        // This line is the only stored server and the first download is marked done. The screen
        // made by start() connects to this server, and loading its profile fails with a toast.
        database.putLine("bad,198.51.100.9,1,1,1,Japan,JP,1,1,1,1,2weeks,op,,Y2xpZW50", 0);
        PreferencesHelper.setFirstDownloaded();
        activity = start();
        clickConnect();

        assertEquals(app.getString(R.string.server_error_loading_profile), ShadowToast.getTextOfLatestToast());
        assertNull(nextVpnStart());
    }

    @Test
    public void connectWithoutNetworkShowsACentredToast() {
        activity = launch();
        // The network goes off only after launch, so the screen is up and the failure comes from
        // the connect click.
        setNetwork(false);
        clickConnect();

        assertEquals(app.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast());
        TextView message = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        // Gravity.CENTER is CENTER_VERTICAL with CENTER_HORIZONTAL (0x11), so masking and
        // comparing needs both bits. A gravity of only CENTER_HORIZONTAL (0x01) gives 0x01 and
        // fails.
        assertEquals(Gravity.CENTER, message.getGravity() & Gravity.CENTER);
        assertNull(nextVpnStart());
        assertDisconnectedUi();
    }

    @Test
    public void disconnectAndCancelStopTheVpn() {
        activity = launch();
        clickConnect();
        runServiceAndConnect();
        // Disconnect once the connection is up.
        activity.findViewById(R.id.btn_disconnect).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertDisconnectedUi();

        clickConnect();
        // Without the looper advance the screen is not yet shown as connected, so this click
        // cancels; two seconds let the cancel finish.
        runStartedService();
        activity.findViewById(R.id.btn_disconnect).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertDisconnectedUi();
        // After the cancel the service holds no management object.
        assertNull(vpnService.get().getManagement());
    }

    @Test
    public void droppedOptimalConnectionReconnectsToTheNextServer() {
        activity = launch();
        clickConnect();
        runServiceAndConnect();
        // Stopping through the service's management drops the connection from the service side.
        vpnService.get().getManagement().stopVPN(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The app moves on to the IP of StandInServers.SERVERS[1] and starts a new VPN.
        assertEquals(StandInServers.SERVERS[1][1], PreferencesHelper.getIpServerConnected());
        assertNotNull(nextVpnStart());
    }

    @Test
    public void screenMadeAgainWhileConnectedRestoresTheServer() {
        activity = launch();
        activity.findViewById(R.id.btn_change_server).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Hands back database entry 6, the Dominican Republic server, as the selection screen's
        // result.
        Intent result = new Intent().putExtra("SERVER_SELECTED", database.getServers().get(6));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        clickConnect();
        runServiceAndConnect();

        // A fresh screen made while connected must show that server and the connected state again.
        activity = start();
        assertEquals("Dominican Republic", ((TextView) activity.findViewById(R.id.textview_country)).getText().toString());
        ImageView flag = activity.findViewById(R.id.img_flag);
        assertEquals(R.drawable.dom, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertTrue(visible(activity.findViewById(R.id.img_checked)));
        assertEquals("Disconnect", disconnectText());
    }
}
