/*
 * Base for Robolectric tests of the activities. Before each test, StandInServers is started with
 * lookupRequests emptied, a DatabaseHelper is opened on the test application, and the VPN status
 * and MainActivity.isVPNConnected are reset to disconnected. AsyncTasks go into the paused
 * downloads executor, so they run only when finishDownload is called. The VPN service is created
 * and registered as the bind target for OpenVPNService, with VPN permission reported as granted.
 * The helpers start MainActivity as the launcher does, drive the main looper, switch the network
 * on or off, and read or write private fields by reflection.
 */
package com.normetor.cloudserver.activity;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import com.normetor.cloudserver.database.DatabaseHelper;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.StandInServers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the stand-in servers and gives each test a disconnected VPN and downloads that run when
 * the test says so.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Application app;
    protected DatabaseHelper database;
    /**
     * Holds every AsyncTask submitted during a test; none of them runs until runAll.
     */
    protected PausedExecutorService downloads = new PausedExecutorService();
    protected ServiceController<OpenVPNService> vpnService;
    /**
     * The network that was active at setup, kept so setNetwork(true) can restore it.
     */
    private NetworkInfo network;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        database = new DatabaseHelper(app);
        network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        StandInServers.start();
        StandInServers.lookupRequests.clear();
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        // isVPNConnected is static, so without this reset a value left by an earlier test would
        // carry over.
        setField(MainActivity.class, null, "isVPNConnected", false);
        ShadowPausedAsyncTask.overrideExecutor(downloads);
        // the host's part: the VPN permission granted, the service that MainActivity binds and runs
        ShadowVpnService.setPrepareResult(null);
        vpnService = Robolectric.buildService(OpenVPNService.class).create();
        // The binder from onBind is what bindService returns to MainActivity for this component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), vpnService.get().onBind(null));
    }

    // the next start of the VPN service, passing over the binds that are recorded with them
    protected Intent nextVpnStart() {
        Intent intent;
        // Each call consumes the intents it passes over, and returns null once no intent is left.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && intent.getAction() != null);
        return intent;
    }

    protected void runStartedService() {
        // startCommand is given flags 0 and start id 1; idle then runs what the service posted to
        // the main looper.
        vpnService.withIntent(nextVpnStart()).startCommand(0, 1);
        idle();
    }

    // MainActivity started as the launcher does, its download left to run
    protected MainActivity start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start, postCreate, resume and becoming visible.
        return (MainActivity) Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    protected MainActivity launch() {
        MainActivity activity = start();
        finishDownload();
        return activity;
    }

    protected void finishDownload() {
        downloads.runAll();
        // runAll runs the queued background work, and the one-second idle then runs the results it
        // posted along with main-thread work due within that second.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    protected void setNetwork(boolean connected) {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null makes the app see no active network.
        shadowOf(connectivityManager).setActiveNetworkInfo(connected ? network : null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Idles the main looper until the condition holds, while background threads work
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Checks up to 100 times with 50 ms sleeps, about five seconds, then asserts once more so
        // that a timeout fails the test.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.call());
    }

    protected static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    protected static Object getField(Class<?> type, Object target, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible allows access to private fields; target is null for static ones.
        field.setAccessible(true);
        return field.get(target);
    }

    protected static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
