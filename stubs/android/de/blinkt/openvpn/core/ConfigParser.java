/*
 * Stand-in for OpenVPN for Android's ConfigParser (not served by a registry): reads the
 * directives and inline <tag>...</tag> blocks of an OpenVPN config and makes a VpnProfile.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigParser {

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final Map<String, List<String>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("<") && line.endsWith(">")) {
                // an inline file such as <ca>...</ca>
                String tag = line.substring(1, line.length() - 1);
                while (!("</" + tag + ">").equals(line = lines.readLine())) {
                    if (line == null) throw new ConfigParseError("Unclosed block <" + tag + ">");
                }
            } else {
                List<String> args = new ArrayList<>(Arrays.asList(line.split("\\s+")));
                // A repeated directive keeps only its last line, so with several remote lines only
                // the last counts here.
                options.put(args.get(0), args);
            }
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError, IOException {
        List<String> remote = options.get("remote");
        if (remote == null || remote.size() < 2) throw new ConfigParseError("No remote in the config");
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remote.get(1);
        profile.mServerPort = remote.size() > 2 ? remote.get(2) : "1194";
        profile.mProto = options.containsKey("proto") ? options.get("proto").get(1) : "udp";
        return profile;
    }
}
