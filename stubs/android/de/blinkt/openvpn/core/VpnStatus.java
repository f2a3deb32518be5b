/*
 * Stand-in for OpenVPN for Android's VpnStatus (not served by a registry): the last connection
 * state.
 */
package de.blinkt.openvpn.core;

import android.util.Log;

public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_START, LEVEL_CONNECTED, LEVEL_WAITING_FOR_USER_INPUT, LEVEL_NOTCONNECTED
    }

    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String lastState = "NOPROCESS";

    public static synchronized void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        lastState = state;
        lastLevel = level;
        Log.i("VpnStatus", state + " " + msg);
    }

    /**
     * Only writes to the Android log; no log entries are kept for later reading.
     */
    public static void logError(int resId) {
        Log.e("VpnStatus", "error, message resource " + resId + ", state " + lastState);
    }

    public static boolean isVPNActive() {
        return lastLevel != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static boolean isVPNConnected() {
        return lastLevel == ConnectionStatus.LEVEL_CONNECTED;
    }
}
