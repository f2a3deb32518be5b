/*
 * Keeps the downloaded server list in one SQLite table and turns its rows back into Server
 * objects. putLine parses one comma-separated line and inserts it, and the autoincrement _id keeps
 * the file's order. setIpInfo later fills the city column, matched by IP. Every reader goes
 * through the private getServers, which sorts by _id, or by country name when grouping. To rebuild
 * the list, call clearTable and then putLine for each line; onUpgrade drops the table and every
 * stored row.
 */
package com.normetor.cloudserver.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.normetor.cloudserver.model.Server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the server list in one table, in the order of the downloaded file.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TABLE_SERVERS = "servers";
    // Fields of a server list line: HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,...,OpenVPN_ConfigData_Base64
    private static final int LINE_FIELDS = 15;

    public DatabaseHelper(Context context) {
        // Version 1; raising it runs onUpgrade, which discards all stored servers.
        super(context, "servers.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_SERVERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ip TEXT, "
                + "country_long TEXT, country_short TEXT, config_data TEXT, city TEXT, optimal INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVERS);
        onCreate(db);
    }

    public void clearTable() {
        getWritableDatabase().delete(TABLE_SERVERS, null, null);
    }

    /**
     * Stores one line of the server list file. A line with too few fields, such as the closing
     * "*", is skipped.
     */
    public void putLine(String line, int optimalServer) {
        String[] fields = line.split(",");
        // String.split drops trailing empty strings, so a line whose last fields are empty counts
        // as shorter. A line with 15 or more fields is kept, and fields past index 14 are ignored.
        if (fields.length < LINE_FIELDS) return;

        ContentValues values = new ContentValues();
        values.put("ip", fields[1]);
        values.put("country_long", fields[5]);
        values.put("country_short", fields[6]);
        values.put("config_data", fields[14]);
        // city stays null here; only setIpInfo fills it.
        values.put("optimal", optimalServer);
        getWritableDatabase().insert(TABLE_SERVERS, null, values);
    }

    public List<Server> getServers() {
        return getServers(null, null, null);
    }

    public Server getFirstServer() {
        return first(getServers());
    }

    public Server getFirstServerWithout(String ip) {
        // Returns the earliest stored row with a different IP, or null when the table is empty or
        // every row has this IP.
        return first(getServers("ip <> ?", new String[]{ip}, null));
    }

    public Server getServerByIp(String ip) {
        // When several rows share the IP, the one stored first is returned.
        return first(getServers("ip = ?", new String[]{ip}, null));
    }

    public List<Server> getServersByCountryCode(String countryCode) {
        return getServers("country_short = ?", new String[]{countryCode}, null);
    }

    // One server per country code, ordered by country name
    public List<Server> getUniqueCountries() {
        return getServers(null, null, "country_short");
    }

    /**
     * Stores the city of each successful entry of an ip-api batch response whose query IP is one
     * of servers. Returns true when at least one city was stored.
     */
    public boolean setIpInfo(JSONArray response, List<Server> servers) {
        boolean stored = false;
        for (int i = 0; i < response.length(); i++) {
            JSONObject info = response.optJSONObject(i);
            // Items that are not objects, or whose status is not success, are skipped, so a failed
            // lookup leaves the stored city unchanged.
            if (info == null || !"success".equals(info.optString("status"))) continue;
            String ip = info.optString("query");
            for (Server server : servers) {
                // Only IPs found in servers are written. The update sets the city on every row
                // with that IP, and break stops the search at the first match.
                if (server.getIp().equals(ip)) {
                    ContentValues values = new ContentValues();
                    values.put("city", info.optString("city"));
                    // update returns the number of rows changed, so an IP missing from the table
                    // adds nothing and leaves stored as it was.
                    stored |= getWritableDatabase().update(TABLE_SERVERS, values, "ip = ?", new String[]{ip}) > 0;
                    break;
                }
            }
        }
        return stored;
    }

    private Server first(List<Server> servers) {
        return servers.isEmpty() ? null : servers.get(0);
    }

    private List<Server> getServers(String selection, String[] args, String groupBy) {
        List<Server> servers = new ArrayList<>();
        // Without grouping, rows come in _id order, which is insertion order. With groupBy, each
        // country_short gives one row, SQLite picks which row supplies the other columns, and the
        // results are sorted by country_long.
        Cursor cursor = getReadableDatabase().query(TABLE_SERVERS,
                new String[]{"ip", "country_long", "country_short", "config_data", "city", "optimal"},
                selection, args, groupBy, null, groupBy == null ? "_id" : "country_long");
        while (cursor.moveToNext()) {
            // Indexes follow the projection above, 0 for ip through 5 for optimal, which is also
            // the order of the Server constructor's arguments.
            servers.add(new Server(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getInt(5)));
        }
        cursor.close();
        return servers;
    }
}
