/*
 * Keeps a list of VPN servers current for the activities that extend it. A background task streams
 * a CSV list into the cache directory, and parseFile then replaces the database contents with it.
 * Each stage is reported to the subclass's Handler as a Message: arg1 holds one of the four status
 * codes and arg2 holds its payload. updateServerCity separately fills in missing cities by posting
 * server IPs to a batch lookup service, and calls updateUI when the database accepts the answer.
 * Subclasses must set handler before downloadServers runs and adsLayout before checkToShowBanner,
 * and databaseHelper is static, so it is shared across instances.
 */
package com.normetor.cloudserver.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.normetor.cloudserver.R;
import com.normetor.cloudserver.database.DatabaseHelper;
import com.normetor.cloudserver.model.Server;
import com.normetor.cloudserver.utils.AdsManager;
import com.normetor.cloudserver.utils.ConnectivityReceiver;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {

    /**
     * Status codes sent in Message.arg1; arg2 carries a string resource id for LOAD_ERROR, a
     * percentage for DOWNLOAD_PROGRESS and a running line count for PARSE_PROGRESS.
     */
    protected final int LOAD_ERROR = 0;
    protected final int DOWNLOAD_PROGRESS = 1;
    protected final int PARSE_PROGRESS = 2;
    protected final int LOADING_SUCCESS = 3;
    protected final String FILE_URL = "https://www.vpngate.net/api/iphone/";
    /**
     * The download task writes this name inside getCacheDir() and parseFile reads the same path,
     * so both must agree on it.
     */
    protected final String FILE_NAME = "vpngate.csv";

    protected Toolbar toolbar;

    /**
     * Static, so every instance shares one helper, and each onCreate replaces it with one bound to
     * the newest activity.
     */
    protected static DatabaseHelper databaseHelper;

    /**
     * Never assigned here; both the download task and parseFile send to it, so a subclass must set
     * it before downloadServers is called.
     */
    protected Handler handler;

    public AdView adView;
    public LinearLayout adsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        databaseHelper = new DatabaseHelper(this);
    }

    /**
     * Called after city lookups are stored; empty here so subclasses can redraw their lists by
     * overriding it.
     */
    protected void updateUI() {

    }

    /**
     * Walks the servers in windows of five (12 servers give windows 0-4, 5-9 and 10-11) and
     * collects only those whose city is null or empty; each nonempty window becomes its own
     * asynchronous request, and any exception stops the walk silently.
     */
    protected void updateServerCity() {
        try {

            List<Server> serverListAux = databaseHelper.getServers();

            if (serverListAux.size() > 0) {
                // query the servers without a city in batches
                int part = 5;

                int i = 0;
                while (i < serverListAux.size()) {

                    List<Server> serverQueryIpApi = new ArrayList<>();

                    // The bound check is needed because the last window can be shorter than five.
                    for (int z = i; z < (i + part); z++) {
                        if (z < serverListAux.size()) {
                            if (serverListAux.get(z).getCity() == null || serverListAux.get(z).getCity().equals("")) {
                                serverQueryIpApi.add(serverListAux.get(z));
                            }
                        }
                    }
                    i = i + part;
                    if (serverQueryIpApi.size() > 0)
                        getIpServerInfo(serverQueryIpApi);
                }
            }
        } catch (Exception e) {

        }
    }

    private final String checkIpInfoURL = "http://ip-api.com/batch";

    /**
     * Each entry asks about one server IP in the device language, so city names come back
     * localized; an entry that fails to serialize is skipped, leaving the array shorter than
     * serverList.
     */
    private void getIpServerInfo(final List<Server> serverList) {

        JSONArray jsonArray = new JSONArray();
        for (Server server : serverList) {
            JSONObject j = new JSONObject();
            try {
                j.put("query", server.getIp());
                j.put("lang", Locale.getDefault().getLanguage());
                jsonArray.put(j);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        AndroidNetworking.post(checkIpInfoURL)
                .addJSONArrayBody(jsonArray)
                .setTag("getIpServerInfo")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsJSONArray(new JSONArrayRequestListener() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // The response is matched against the same serverList that built the
                            // request, and the UI is redrawn only when setIpInfo reports true;
                            // this runs after updateServerCity has already returned.
                            if (databaseHelper.setIpInfo(response, serverList))
                                updateUI();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        error.printStackTrace();
                    }
                });

    }

    protected void downloadServers() {
        downloadFile();
    }

    private void downloadFile() {
        new DownloadFileFromURL().execute(FILE_URL);
    }


    /**
     * doInBackground streams the file to the cache directory, onProgressUpdate turns the published
     * percentages into DOWNLOAD_PROGRESS messages, and onPostExecute hands a finished file to
     * parseFile.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();

                // When the server reports no length (-1), 1500000 bytes is used as the divisor so
                // percentages stay finite; reading 750000 bytes then gives 50.
                int lenghtOfFile = conection.getContentLength();
                if (lenghtOfFile < 0 )
                    lenghtOfFile = 1500000;

                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                OutputStream output = new FileOutputStream(getCacheDir().getPath() + File.separator + FILE_NAME);

                byte[] data = new byte[1024];

                long total = 0;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // total is a long, so total * 100 cannot overflow an int; 300000 bytes of
                    // 1200000 gives 25.
                    String percentage = "" + (int) ((total * 100) / lenghtOfFile);
                    publishProgress(percentage);
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();

            } catch (Exception e) {
                // Any failure in connecting, reading or writing sends LOAD_ERROR with
                // read_file_error, and returning null keeps onPostExecute from parsing.
                e.printStackTrace();
                Message msg = new Message();
                msg.arg1 = LOAD_ERROR;
                msg.arg2 = R.string.read_file_error;
                handler.sendMessage(msg);
                return null;
            }

            // null stands for a failed download, so onPostExecute parses only a complete file.
            return f_url[0];
        }

        protected void onProgressUpdate(String... progress) {
            // The count can pass 100 when more bytes arrive than the length used as divisor; it is
            // held at 99 so the bar does not show completion before parsing.
            int progressInt = Integer.parseInt(progress[0]);
            if (progressInt > 100)
                progressInt = 99;
            Message msg = new Message();
            msg.arg1 = DOWNLOAD_PROGRESS;
            msg.arg2 = progressInt;
            handler.sendMessage(msg);
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the UI thread, so parsing happens there too.
            if (file_url != null) parseFile(FILE_NAME);
        }

    }

    /**
     * If the file cannot be opened, LOAD_ERROR is sent and nothing else happens. Otherwise the
     * table is cleared first, so the old list is replaced rather than merged. Every line after the
     * first two goes to putLine. A PARSE_PROGRESS message follows each line read, skipped ones
     * included. LOADING_SUCCESS is posted 200 ms later. An exception partway through sends
     * parse_file_error and leaves only the rows stored so far.
     */
    private void parseFile(String fileName) {
        String line;
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(
                    new FileReader(getCacheDir().getPath() + File.separator + fileName));
        } catch (IOException e) {
            e.printStackTrace();
            Message msg = new Message();
            msg.arg1 = LOAD_ERROR;
            msg.arg2 = R.string.read_file_error;
            handler.sendMessage(msg);
        }

        if (bufferedReader != null) {

            try {
                int count = 0;
                databaseHelper.clearTable();

                while ((line = bufferedReader.readLine()) != null) {
                    // the first two lines are skipped
                    if (count >= 2) {
                        databaseHelper.putLine(line, 0);
                    }
                    count++;

                    Message msg = new Message();
                    msg.arg1 = PARSE_PROGRESS;
                    msg.arg2 = count;
                    handler.sendMessage(msg);

                }
                bufferedReader.close();
                Message msg = new Message();
                msg.arg1 = LOADING_SUCCESS;
                handler.sendMessageDelayed(msg, 200);
            } catch (Exception e) {
                e.printStackTrace();
                Message msg = new Message();
                msg.arg1 = LOAD_ERROR;
                msg.arg2 = R.string.parse_file_error;
                handler.sendMessage(msg);
            }
        }
    }


    /**
     * A banner is built only while connected and only once a subclass has assigned adsLayout.
     */
    public void checkToShowBanner() {
        if (ConnectivityReceiver.isConnected()) {
            if (adsLayout != null)
                tryShowAdmobBanner();
        }
    }

    /**
     * Clears the layout and adds a new hidden banner, which becomes visible once it loads; on a
     * failed load the whole method runs again and swaps in a fresh banner.
     */
    private void tryShowAdmobBanner() {
        adsLayout.removeAllViews();
        adView = AdsManager.getInstance().newBannerAd();
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
                tryShowAdmobBanner();
            }
        });
        adsLayout.addView(adView);
    }



}
