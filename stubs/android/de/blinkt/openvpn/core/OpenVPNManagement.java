/*
 * Stand-in for OpenVPN for Android's OpenVPNManagement (not served by a registry).
 */
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {
    boolean stopVPN(boolean replaceConnection);
}
