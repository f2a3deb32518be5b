/*
 * Checks that SelectServerActivity looks up the servers' cities in batches, stores them and shows
 * them in its rows. stopLookup is called before the first launch, so the download stores servers
 * with no city. After StandInServers.start, the batches of IPs that were sent are compared, as
 * sets of ordered IP lists, with consecutive windows of SERVERS.
 */
package com.normetor.cloudserver.activity;

import android.app.Activity;
import android.widget.TextView;

import com.normetor.cloudserver.R;
import com.normetor.cloudserver.model.Server;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import standin.StandInServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class CityLookupTest extends AppTest {

    private static String cityOfRow(Activity activity, int position) {
        android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.list_view);
        // Throws when the row at position has no bound holder because it has not been laid out.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.textview_city)).getText().toString();
    }

    private boolean knownCitiesStored() {
        for (String[] server : StandInServers.SERVERS) {
            // Index 1 of a SERVERS entry is used as the IP and index 6 as the expected city;
            // Objects.equals lets a null city match a null expected value.
            if (!Objects.equals(server[6], database.getServerByIp(server[1]).getCity())) return false;
        }
        return true;
    }

    // the IPs of each request, checking that each asks in the device language
    private static Set<List<String>> requestedWindows() throws Exception {
        // A set, so the order in which requests were sent does not matter, and a window sent twice
        // counts once.
        Set<List<String>> windows = new HashSet<>();
        for (String request : StandInServers.lookupRequests) {
            JSONArray queries = new JSONArray(request);
            List<String> ips = new ArrayList<>();
            for (int i = 0; i < queries.length(); i++) {
                assertEquals(Locale.getDefault().getLanguage(), queries.getJSONObject(i).getString("lang"));
                ips.add(queries.getJSONObject(i).getString("query"));
            }
            windows.add(ips);
        }
        return windows;
    }

    private static List<String> ips(int from, int to) {
        List<String> ips = new ArrayList<>();
        // from is included and to is not, e.g. ips(10, 12) gives the IPs of entries 10 and 11.
        for (int i = from; i < to; i++) ips.add(StandInServers.SERVERS[i][1]);
        return ips;
    }

    @Test
    public void citiesAreLookedUpInWindowsOfFiveAndShownInTheRows() throws Exception {
        StandInServers.stopLookup();
        launch();
        // Gives the stopped lookup time to fail before the check that no city was stored.
        Thread.sleep(300);
        idle();
        for (Server server : database.getServers()) assertNull(server.getCity());

        // the rows, made while no city is stored, show the cities once they arrive
        StandInServers.start();
        Activity select = Robolectric.buildActivity(SelectServerActivity.class).setup().get();
        waitFor(() -> knownCitiesStored() && "Tokyo".equals(cityOfRow(select, 1)));
        // Windows of five over entries 0 to 11 give 0-4, 5-9 and 10-11.
        assertEquals(new HashSet<>(Arrays.asList(ips(0, 5), ips(5, 10), ips(10, 12))), requestedWindows());

        // the next pass asks again for the IPs the look-up doesn't know, and sends nothing for window 10
        StandInServers.lookupRequests.clear();
        Robolectric.buildActivity(SelectServerActivity.class).setup();
        waitFor(() -> StandInServers.lookupRequests.size() == 2);
        // The extra wait lets any further request arrive, so the set compared below would include
        // it.
        Thread.sleep(300);
        // Only entries 3 and 7 are asked for again, each alone in the request for its own window.
        assertEquals(new HashSet<>(Arrays.asList(ips(3, 4), ips(7, 8))), requestedWindows());
    }
}
