/*
 * Stand-in for OpenVPN for Android's VPNLaunchHelper (not served by a registry): starts
 * OpenVPNService for a profile.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {

    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";

    public static void startOpenVpn(VpnProfile profile, Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(EXTRA_PROFILE_UUID, profile.getUUIDString());
        context.startService(intent);
    }
}
