/*
 * Lets the user pick a VPN server and returns it to the caller with RESULT_OK under
 * "SERVER_SELECTED". The list comes from the database. When all countries are shown it gets an
 * "optimal" entry at position 0, and a spinner narrows it to one country. serverList is the very
 * list the adapter holds, so updateUI refills it in place and then notifies the adapter.
 * Pull-to-refresh installs a Handler and then starts the inherited download; on success the
 * spinner and list are rebuilt. The CURRENT_SERVER and VPN_CONNECTED extras pick the bar colors
 * and decide which server counts as optimal.
 */
package com.normetor.cloudserver.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.normetor.cloudserver.R;
import com.normetor.cloudserver.adapter.ServerAdapter;
import com.normetor.cloudserver.model.Server;
import com.normetor.cloudserver.utils.ConnectivityReceiver;
import com.normetor.cloudserver.utils.CountriesNames;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectServerActivity extends BaseActivity {

    /**
     * Running sum of vertical scroll deltas; it is 0 only at the top, the only place
     * pull-to-refresh is enabled.
     */
    private int positionRecycler = 0;
    private Spinner spinner;
    private PtrClassicFrameLayout ptrClassicFrameLayout;
    private RecyclerView recyclerView;
    private ServerAdapter serverAdapter;
    private List<Server> serverList;

    //Spinner
    private List<Server> countryList;
    /**
     * countryListName index i + 1 names countryList index i, because index 0 is the "All
     * Countries" entry.
     */
    private List<String> countryListName;
    private ArrayAdapter<String> spinnerAdapter;
    /**
     * Short country code to display name; a code missing from this map falls back to the server's
     * long country name.
     */
    private Map<String, String> localeCountries;

    private Server currentServer = null;
    private Server optimalServer;
    /**
     * "ALL" means no filter; any other value is a short country code passed to
     * getServersByCountryCode.
     */
    private String countrySelected = "ALL";
    private boolean isVPNConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_server);

        try {
            // Without extras getExtras() returns null and this throws; the catch keeps the
            // defaults of no current server and isVPNConnected false.
            currentServer = getIntent().getExtras().getParcelable("CURRENT_SERVER");
            isVPNConnected = getIntent().getBooleanExtra("VPN_CONNECTED", false);
        } catch (Exception ignore) {}

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Bar colors depend only on isVPNConnected; the status bar color needs Lollipop (API 21)
        // or later.
        if (!isVPNConnected) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            }
        } else {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimaryDisconnect)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkDisconnect));
            }
        }

        // When connected to an optimal server, that same object stays the optimal entry. Otherwise
        // the first stored server is marked optimal, and a current optimal choice is pointed at it
        // so the adapter can highlight it. If the database is empty, optimalServer stays null.
        if (currentServer != null && currentServer.isOptimalServer() && isVPNConnected) {
            optimalServer = currentServer;
        } else {
            optimalServer = databaseHelper.getFirstServer();
            if (optimalServer != null)
                optimalServer.setOptimalServer(1);
            if (currentServer != null && currentServer.isOptimalServer()) {
                currentServer = optimalServer;
            }
        }

        localeCountries = CountriesNames.getCountries();
        countryList = databaseHelper.getUniqueCountries();

        spinner = findViewById(R.id.spinner);
        initSpinner();

        ptrClassicFrameLayout = findViewById(R.id.ptr_pull_to_refresh);
        ptrClassicFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshServer();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

        recyclerView = findViewById(R.id.list_view);

        LinearLayoutManager lLayout = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(lLayout);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        serverList = databaseHelper.getServers();
        // Prepending makes adapter position 0 the optimal entry, so click positions index
        // serverList directly.
        serverList.add(0, optimalServer);

        serverAdapter = new ServerAdapter(this, serverList, currentServer);
        serverAdapter.SetOnItemClickListener(new ServerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                Intent returnIntent = new Intent();
                // Reads from serverList at click time, so the position refers to whichever list
                // updateUI last filled.
                returnIntent.putExtra("SERVER_SELECTED", serverList.get(position));
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        });

        recyclerView.setAdapter(serverAdapter);
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling down 40 px and back up 40 px returns the sum to 0 and re-enables
                // refresh.
                positionRecycler += dy;
                ptrClassicFrameLayout.setEnabled(positionRecycler == 0);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            }
        });

        adsLayout = findViewById(R.id.ads_server_layout);
        // Runs after serverList and serverAdapter exist, because the lookup responses call
        // updateUI, which uses both.
        checkToShowBanner();

        updateServerCity();
    }

    private void initSpinner() {
        countryListName = new ArrayList<>();
        createCountryListName();

        spinnerAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, countryListName);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 means all countries, and position p > 0 maps to countryList index p -
                // 1, so position 3 selects index 2; an out-of-range position or an empty country
                // list also falls back to "ALL".
                if (position == 0 || countryList.size() == 0 || position > countryList.size()) {
                    countrySelected = "ALL";
                    serverAdapter.setAllSelected(true);
                } else {
                    countrySelected = countryList.get(position - 1).getCountryShort();
                    serverAdapter.setAllSelected(false);
                }
                updateUI();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Reloads countries after a download and rebuilds the names inside the same list object the
     * spinner adapter holds, then notifies it.
     */
    private void refreshSpinner() {
        countryList = databaseHelper.getUniqueCountries();
        countryListName.clear();
        createCountryListName();
        spinnerAdapter.notifyDataSetChanged();
    }

    private void createCountryListName() {
        for (Server server : countryList) {
            String name = localeCountries.get(server.getCountryShort()) != null ? localeCountries.get(server.getCountryShort()) : server.getCountryLong();
            countryListName.add(name);
        }
        // Inserted after the loop so it always ends up first, which the p - 1 mapping in
        // onItemSelected relies on.
        countryListName.add(0, "All Countries");
    }

    @Override
    protected void updateUI() {
        // Refills the list the adapter holds; only the "ALL" view gets the optimal entry at
        // position 0, and a country view starts directly with that country's servers.
        serverList.clear();
        if (countrySelected.equals("ALL")) {
            for (Server server : databaseHelper.getServers()) {
                serverList.add(server);
            }
            serverList.add(0, optimalServer);
        } else {
            for (Server server : databaseHelper.getServersByCountryCode(countrySelected)) {
                serverList.add(server);
            }
        }
        serverAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void refreshServer() {
        // Offline, the download is not started and a dialog explains the network error instead.
        if (ConnectivityReceiver.isConnected()) {
            downloadServers();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.network_error_message))
                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            builder.create().show();
        }
    }

    @Override
    protected void downloadServers() {
        // A new Handler is installed on each refresh, before super.downloadServers starts the task
        // that sends to it. Only LOAD_ERROR and LOADING_SUCCESS are acted on, and both end the
        // refresh animation. Progress messages are accepted and ignored. Once the activity is
        // finishing, every message is left unhandled.
        handler =
                new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        if (isFinishing()) {
                            return false;
                        }
                        switch (message.arg1) {

                            case LOAD_ERROR:
                                ptrClassicFrameLayout.refreshComplete();
                                break;

                            case LOADING_SUCCESS:
                                ptrClassicFrameLayout.refreshComplete();
                                refreshSpinner();
                                updateUI();
                                break;
                        }
                        return true;
                    }
                });
        super.downloadServers();
    }

}
