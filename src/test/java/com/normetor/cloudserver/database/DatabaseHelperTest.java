/*
 * Checks the database helper's queries and its city storage against three stored servers and one
 * short line. Each test starts from the fresh helper that setUp fills. The line helper builds a
 * full comma-separated server record from an IP and a country pair, and ips reduces query results
 * to their IPs for comparison.
 */
package com.normetor.cloudserver.database;

import com.normetor.cloudserver.model.Server;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper database;

    private static String line(String ip, String countryLong, String countryShort) {
        // Fifteen fields: host name, IP, three numbers, long and short country, four numbers, two
        // text fields, an empty field, and the config data last.
        return "host," + ip + ",1,2,3," + countryLong + "," + countryShort + ",4,5,6,7,2weeks,op,,Y2xpZW50";
    }

    private static List<String> ips(List<Server> servers) {
        List<String> ips = new ArrayList<>();
        for (Server server : servers) ips.add(server.getIp());
        return ips;
    }

    @Before
    public void setUp() {
        database = new DatabaseHelper(RuntimeEnvironment.getApplication());
        database.putLine(line("198.51.100.1", "United States", "US"), 0);
        // The only line put with 1 as the second argument; the test later finds this server marked
        // optimal.
        database.putLine(line("198.51.100.2", "Japan", "JP"), 1);
        database.putLine(line("198.51.100.3", "United States", "US"), 0);
        // A one-field line, which none of the queries below return.
        database.putLine("*", 0);
    }

    @Test
    public void queriesFollowTheListOrderAndSkipShortLines() {
        assertEquals(Arrays.asList("198.51.100.1", "198.51.100.2", "198.51.100.3"), ips(database.getServers()));
        assertTrue(database.getServers().get(1).isOptimalServer());
        // The first server's config data is the last field of its line.
        assertEquals("Y2xpZW50", database.getFirstServer().getConfigData());
        assertEquals("198.51.100.2", database.getFirstServerWithout("198.51.100.1").getIp());
        assertEquals("US", database.getServerByIp("198.51.100.3").getCountryShort());
        assertNull(database.getServerByIp("198.51.100.9"));
        assertEquals(Arrays.asList("198.51.100.1", "198.51.100.3"), ips(database.getServersByCountryCode("US")));
        // Two countries for three servers. Japan comes first although a US line was stored first,
        // so this order is not insertion order.
        List<Server> countries = database.getUniqueCountries();
        assertEquals(2, countries.size());
        assertEquals("Japan", countries.get(0).getCountryLong());
        assertEquals("US", countries.get(1).getCountryShort());

        // After clearing, both first-server queries give null rather than throwing.
        database.clearTable();
        assertNull(database.getFirstServer());
        assertNull(database.getFirstServerWithout("198.51.100.1"));
    }

    @Test
    public void setIpInfoStoresTheCityOfEachSuccessfulEntryByItsIp() throws Exception {
        List<Server> servers = database.getServers();
        // Three entries: a success for a stored IP, a failure for another stored IP, and a success
        // for an IP that is not stored.
        JSONArray response = new JSONArray("[{\"status\":\"success\",\"query\":\"198.51.100.3\",\"city\":\"Dallas\"},"
                + "{\"status\":\"fail\",\"query\":\"198.51.100.1\",\"message\":\"reserved range\"},"
                + "{\"status\":\"success\",\"query\":\"198.51.100.9\",\"city\":\"Elsewhere\"}]");
        // With the full list the result is true. Only the successful stored entry gets a city, and
        // the failed one keeps null.
        assertTrue(database.setIpInfo(response, servers));
        assertEquals("Dallas", database.getServerByIp("198.51.100.3").getCity());
        assertNull(database.getServerByIp("198.51.100.1").getCity());

        assertFalse(database.setIpInfo(response, servers.subList(0, 2)));
        assertFalse(database.setIpInfo(new JSONArray(), servers));
    }
}
