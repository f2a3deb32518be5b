/*
 * Stand-in for OpenVPN for Android's VpnProfile (not served by a registry): the connection a
 * parsed config describes.
 */
package de.blinkt.openvpn;

import java.util.UUID;

/**
 * Only the fields the app touches; the real profile holds many more settings.
 */
public class VpnProfile {

    public String mName;
    public String mServerName;
    public String mServerPort;
    public String mProto;
    private final UUID mUuid = UUID.randomUUID();

    public String getUUIDString() {
        return mUuid.toString();
    }
}
