/*
 * Stand-ins, on this machine, for the two servers the app calls (stubs/hosts points their names
 * at 127.0.0.1): the server list, HTTPS on port 443 as www.vpngate.net/api/iphone/, and the city
 * look-up, HTTP on port 80 as ip-api.com/batch. Both answers are computed from the tables below
 * and the request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServers {

    // host name, IP, country name, country code, OpenVPN port, proto, city (null: the look-up doesn't know the IP)
    public static final String[][] SERVERS = {
            {"tokyo-1", "192.0.2.10", "Japan", "JP", "1194", "udp", "Tokyo"},
            {"osaka-1", "192.0.2.11", "Japan", "JP", "443", "tcp", "Osaka"},
            {"seoul-1", "192.0.2.20", "Korea Republic of", "KR", "1195", "udp", "Seoul"},
            {"busan-1", "192.0.2.21", "Korea Republic of", "KR", "1194", "tcp", null},
            {"dallas-1", "192.0.2.30", "United States", "US", "443", "tcp", "Dallas"},
            {"tokyo-2", "192.0.2.12", "Japan", "JP", "995", "tcp", "Tokyo"},
            {"santo-domingo-1", "192.0.2.40", "Dominican Republic", "DO", "1194", "udp", "Santo Domingo"},
            {"seattle-1", "192.0.2.31", "United States", "US", "1194", "udp", null},
            {"seoul-2", "192.0.2.22", "Korea Republic of", "KR", "443", "tcp", "Seoul"},
            {"santiago-1", "192.0.2.41", "Dominican Republic", "DO", "992", "tcp", "Santiago"},
            {"nagoya-1", "192.0.2.13", "Japan", "JP", "1194", "udp", "Nagoya"},
            {"miami-1", "192.0.2.32", "United States", "US", "1195", "udp", "Miami"},
    };

    // the JSON arrays that the look-up received
    public static final List<String> lookupRequests = Collections.synchronizedList(new ArrayList<String>());

    // set by a test: the list server breaks off halfway through its answer
    public static volatile boolean cutList;

    private static HttpsServer listServer;
    private static HttpServer lookupServer;

    public static synchronized void start() throws Exception {
        cutList = false;
        if (listServer == null) {
            char[] password = System.getProperty("tls.password").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new FileInputStream(System.getProperty("tls.keystore")), password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);
            listServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            listServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
            listServer.createContext("/api/iphone/", exchange -> {
                if (!cutList) {
                    answer(exchange, 200, serverList());
                    return;
                }
                byte[] list = serverList().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(list, 0, list.length / 2);
                exchange.getResponseBody().flush();
                throw new IOException("list cut off");
            });
            listServer.start();
        }
        if (lookupServer == null) {
            lookupServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            lookupServer.createContext("/batch", exchange -> {
                try {
                    answer(exchange, 200, lookup(read(exchange.getRequestBody())));
                } catch (JSONException e) {
                    answer(exchange, 400, e.getMessage());
                }
            });
            lookupServer.start();
        }
    }

    public static synchronized void stopList() {
        listServer.stop(0);
        listServer = null;
    }

    public static synchronized void stopLookup() {
        lookupServer.stop(0);
        lookupServer = null;
    }

    private static String serverList() {
        StringBuilder list = new StringBuilder("*vpn_servers\r\n#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,"
                + "NumVpnSessions,Uptime,TotalUsers,TotalTraffic,LogType,Operator,Message,OpenVPN_ConfigData_Base64\r\n");
        for (int i = 0; i < SERVERS.length; i++) {
            String[] s = SERVERS[i];
            // The config's <ca> block holds only the host name and IP rather than a certificate,
            // unlike a VPN Gate config, so it cannot open a real tunnel.
            String config = "client\r\ndev tun\r\nproto " + s[5] + "\r\nremote " + s[1] + " " + s[4] + "\r\n"
                    + "cipher AES-128-CBC\r\nnobind\r\n<ca>\r\n" + s[0] + " " + s[1] + "\r\n</ca>\r\n";
            // Score, ping, speed and the counts come from the row index, not from measurement: row
            // 0 scores 900000, row 1 scores 899000.
            list.append(String.join(",", s[0], s[1], String.valueOf(900000 - i * 1000), String.valueOf(10 + i),
                    String.valueOf(100000000 - i * 100000), s[2], s[3], String.valueOf(20 + i), String.valueOf(3600000L * (i + 1)),
                    String.valueOf(1000 + i), String.valueOf(1000000000L * (i + 1)), "2weeks", s[0] + "'s owner", "",
                    Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8)))).append("\r\n");
        }
        return list.append("*\r\n").toString();
    }

    private static String lookup(String request) throws JSONException {
        lookupRequests.add(request);
        JSONArray queries = new JSONArray(request);
        JSONArray answers = new JSONArray();
        for (int i = 0; i < queries.length(); i++) {
            // Each entry must be an object with a "query" key; a bare IP string, which ip-api.com
            // accepts, makes getJSONObject throw JSONException, so the answer is a 400.
            String ip = queries.getJSONObject(i).getString("query");
            JSONObject answer = new JSONObject().put("query", ip);
            for (String[] s : SERVERS) {
                if (s[1].equals(ip) && s[6] != null) {
                    String lang = queries.getJSONObject(i).optString("lang", "en");
                    // Only query, status, city and country come back, and any fields parameter in
                    // the URL is ignored, while ip-api.com returns more fields by default.
                    answer.put("status", "success").put("city", s[6])
                            .put("country", new Locale(lang, s[3]).getDisplayCountry(new Locale(lang)));
                }
            }
            if (!answer.has("status")) answer.put("status", "fail").put("message", "no city for " + ip);
            answers.put(answer);
        }
        return answers.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
