/*
 * Stand-in for OpenVPN for Android's OpenVPNService (not served by a registry). The tunnel is a
 * device and is not made: a started profile reports LEVEL_START, then LEVEL_CONNECTED a second later,
 * and stopVPN reports LEVEL_NOTCONNECTED with NOPROCESS. Each state is broadcast as
 * de.blinkt.openvpn.VPN_STATUS with the extras "status" and "detailstatus".
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

/**
 * Extends plain Service, whereas the real OpenVPNService is a VpnService, so no VPN permission or
 * interface is involved.
 */
public class OpenVPNService extends Service {

    private final IBinder binder = new LocalBinder();
    private OpenVPNManagement management;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final VpnProfile profile = intent == null ? null
                : ProfileManager.get(this, intent.getStringExtra(VPNLaunchHelper.EXTRA_PROFILE_UUID));
        if (profile == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        setState("CONNECTING", profile.mServerName, VpnStatus.ConnectionStatus.LEVEL_START);
        management = new OpenVPNManagement() {
            @Override
            public boolean stopVPN(boolean replaceConnection) {
                management = null;
                setState("NOPROCESS", profile.mServerName, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
                stopSelf();
                return true;
            }
        };
        // the handshake takes a second; a stop before then cancels it
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (management == null) return;
                // The profile counts as connected only after the one-second delay, and only if no
                // stop came first.
                ProfileManager.setConnectedVpnProfile(OpenVPNService.this, profile);
                setState("CONNECTED", profile.mServerName + ":" + profile.mServerPort + " " + profile.mProto,
                        VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
            }
        }, 1000);
        return START_NOT_STICKY;
    }

    public OpenVPNManagement getManagement() {
        return management;
    }

    private void setState(String state, String msg, VpnStatus.ConnectionStatus level) {
        VpnStatus.updateStateString(state, msg, 0, level);
        Intent intent = new Intent("de.blinkt.openvpn.VPN_STATUS");
        intent.putExtra("status", level.name());
        intent.putExtra("detailstatus", state);
        sendBroadcast(intent);
    }
}
