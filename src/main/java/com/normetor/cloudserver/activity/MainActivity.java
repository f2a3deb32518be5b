/*
 * Drives the main VPN screen. It fills a server list through the base activity's download path,
 * keeps one chosen server in currentServer, turns that server's Base64 OpenVPN config into a
 * profile, and starts or stops the tunnel through the OpenVPN service. Status broadcasts from the
 * VPN core arrive in receiveStatus, which switches the screen between the three STATUS_VPN layouts
 * and, when the process ends, either restarts on another optimal server or returns to the idle
 * layout. The static flags isVPNConnected and onBackgroundMode decide whether downloads show a
 * progress dialog and whether the chosen server may be replaced. A service binding made in
 * onResume and released in onPause supplies the service that stopVpn talks to.
 */
package com.normetor.cloudserver.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.normetor.cloudserver.R;
import com.normetor.cloudserver.adapter.ShareIntentListAdapter;
import com.normetor.cloudserver.model.Server;
import com.normetor.cloudserver.utils.AdsManager;
import com.normetor.cloudserver.utils.AlarmManagerHelper;
import com.normetor.cloudserver.utils.ConnectivityReceiver;
import com.normetor.cloudserver.utils.PreferencesHelper;
import com.normetor.cloudserver.utils.Utils;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Server used by the connect button; null until the database returns one. Its optimal flag,
     * set to 1 when the server was picked automatically as the first row, makes the UI show the
     * generic cloud flag and lets an ended session restart on another server.
     */
    private Server currentServer = null;

    /**
     * Built by loadVpnProfile and read later in onActivityResult once VPN permission is granted,
     * so it must be loaded before startVpn runs.
     */
    private VpnProfile vpnProfile;
    /**
     * Created only for foreground downloads; the handler touches it only while onBackgroundMode is
     * false, which is when it exists.
     */
    private ProgressDialog progressDialog;
    /**
     * True until the first onResume finishes, so the interstitial is skipped on the resume that
     * follows launch and shown on later ones.
     */
    private boolean isLauncher = true;
    /**
     * Set on connect when the server is optimal, cleared by the disconnect button and after one
     * restart, so prepareStopVPN restarts at most once per connect click.
     */
    private boolean isEnableReStartVpn = false;

    private ImageView flagImageView;
    private TextView countryTextView;
    private TextView connectingTextView;
    private Button connectButton;
    private Button disconnectButton;
    private Button openBrowserButton;
    private ProgressBar loadingProgressBar;
    private ImageView checkedImageView;
    private LinearLayout navHeaderLayout;
    private TextView disconnectedTextView;

    /**
     * Request codes that let onActivityResult tell the permission result from the server-picker
     * result.
     */
    private static final int START_VPN_PROFILE = 70;
    private static final int REQUEST_CODE_CHANGE_SERVER = 100;

    /**
     * Static, so it outlives this instance; filled and cleared by serviceConnection.
     */
    private static OpenVPNService openVPNService;
    /**
     * Set true as soon as a start is attempted, before the tunnel is up; set false on stop or
     * permission denial and recomputed from VpnStatus in every onResume.
     */
    private static boolean isVPNConnected = false;
    /**
     * True when servers are refreshed silently; the handler then skips all dialog work and only
     * replaces the server under the rules in LOADING_SUCCESS.
     */
    private static boolean onBackgroundMode = false;

    /**
     * Action of the status broadcasts this screen listens to; the receiver registered in onCreate
     * filters on exactly this string.
     */
    public static final String BROADCAST_ACTION = "de.blinkt.openvpn.VPN_STATUS";
    private BroadcastReceiver broadcastReceiver;

    /**
     * Captures the service instance from the local binder so stopVpn can reach its management
     * interface.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            openVPNService =  ((OpenVPNService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            openVPNService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Forwards every status broadcast to receiveStatus on the main thread.
        broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                receiveStatus(context, intent);
            }
        };
        // Registered for the whole activity lifetime and unregistered in onDestroy, so status
        // updates arrive even while paused.
        registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_ACTION));

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Syncs the drawer icon with the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // A null tint list keeps the menu icons in their own colours.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);
        // Kept so setupStatusUI can recolour the drawer header with the connection state.
        navHeaderLayout = navigationView.getHeaderView(0).findViewById(R.id.layout_nav_header);

        flagImageView = findViewById(R.id.img_flag);
        countryTextView = findViewById(R.id.textview_country);
        connectingTextView = findViewById(R.id.textview_connecting);
        disconnectedTextView = findViewById(R.id.textview_disconnected);
        connectButton = findViewById(R.id.btn_connect);
        disconnectButton = findViewById(R.id.btn_disconnect);
        openBrowserButton = findViewById(R.id.btn_open_browser);
        loadingProgressBar = findViewById(R.id.progress_bar);
        checkedImageView = findViewById(R.id.img_checked);

        //Set disconnected title
        disconnectedTextView.setText(getString(R.string.is_disconnected, getString(R.string.app_name)));

        adsLayout = findViewById(R.id.ads_main_layout);
        checkToShowBanner();

        //Handles progress and results of downloading servers
        handler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                // A message arriving after finish would try to show dialogs on a closing window,
                // so it is dropped.
                if (isFinishing()) return false;

                // arg1 carries the message kind; arg2 is a string resource id for LOAD_ERROR and a
                // number formatted into the title for DOWNLOAD_PROGRESS.
                switch (msg.arg1)
                {
                    case LOAD_ERROR:
                        // isExit is false, so a failed download leaves the user on the screen with
                        // whatever servers are stored.
                        if (!onBackgroundMode) showErrorDialog(getString(msg.arg2), false);
                        break;
                    case DOWNLOAD_PROGRESS:
                        if(!onBackgroundMode) progressDialog.setTitle(String.format(getString(R.string.downloading), msg.arg2));
                        break;
                    case PARSE_PROGRESS:
                        if(!onBackgroundMode) progressDialog.setTitle(getString(R.string.parsing));
                        break;
                    // In the foreground the first server always becomes current and optimal. In
                    // the background a user-picked server is kept, and an optimal one is replaced
                    // only when no VPN is running; for example, an optimal server with the tunnel
                    // up stays, so the UI keeps matching the live connection.
                    case LOADING_SUCCESS:
                        if(!onBackgroundMode) {
                            progressDialog.dismiss();
                            PreferencesHelper.setFirstDownloaded();
                            currentServer = databaseHelper.getFirstServer();
                            if (currentServer != null) currentServer.setOptimalServer(1);
                        } else{
                            if (currentServer != null && currentServer.isOptimalServer()&&!isVPNConnected) {
                                currentServer = databaseHelper.getFirstServer();
                                if (currentServer != null) currentServer.setOptimalServer(1);
                            }else if (currentServer == null){
                                currentServer = databaseHelper.getFirstServer();
                                if (currentServer != null) currentServer.setOptimalServer(1);
                            }
                        }

                        // Runs for both modes so the displayed server reflects whatever the branch
                        // above chose.
                        updateServerCity();
                        break;
                }
                return true;
            }
        });

        // Starts the first download or a silent refresh, or restores the connected server,
        // depending on stored state.
        checkToDownloadServersIfNeed();
    }

    //Show the current server info
    private void showCurrentServer(){
        // Does nothing when no server is set, leaving the previous flag and text on screen.
        if (currentServer != null){
            if (currentServer.isOptimalServer()){
                flagImageView.setImageResource(getResources().getIdentifier("ic_cloud_white", "drawable", getPackageName()));
                countryTextView.setText(getString(R.string.optimal_server));
            }else {
                String nameFlag = currentServer.getCountryShort().toLowerCase(Locale.ENGLISH);
                // Android resource names must be valid Java identifiers and "do" is a keyword, so
                // that country's drawable uses a different name.
                if(nameFlag.equals("do"))nameFlag="dom";
                // getIdentifier returns 0 when no drawable has that name.
                flagImageView.setImageResource(getResources().getIdentifier(nameFlag, "drawable", getPackageName()));
                countryTextView.setText(currentServer.getCountryLong());
            }
        }
    }

    /**
     * Each case sets the visibility of all seven views, so switching state never leaves views from
     * a previous state showing.
     */
    private void setupStatusUI(STATUS_VPN statusVPN){
        switch (statusVPN){
            case normal:
                connectingTextView.setVisibility(View.GONE);
                loadingProgressBar.setVisibility(View.GONE);
                disconnectButton.setVisibility(View.GONE);
                checkedImageView.setVisibility(View.GONE);
                disconnectedTextView.setVisibility(View.VISIBLE);
                connectButton.setVisibility(View.VISIBLE);
                openBrowserButton.setVisibility(View.GONE);

                navHeaderLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                getSupportActionBar().setBackgroundDrawable( new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
                // Status bar colouring needs API 21; older devices keep the default bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                }
                break;
            case connecting:
                connectingTextView.setVisibility(View.VISIBLE);
                loadingProgressBar.setVisibility(View.VISIBLE);
                disconnectButton.setVisibility(View.VISIBLE);
                checkedImageView.setVisibility(View.GONE);
                disconnectedTextView.setVisibility(View.GONE);
                connectButton.setVisibility(View.GONE);
                openBrowserButton.setVisibility(View.GONE);

                //Set text & font of connecting title
                connectingTextView.setText(getString(R.string.connecting));
                connectingTextView.setTypeface(Typeface.DEFAULT);

                // While connecting, the disconnect button is styled as Cancel; it still calls
                // stopVpn through the same click handler.
                disconnectButton.setBackgroundResource(R.drawable.cancel_background);
                disconnectButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                disconnectButton.setText(getString(R.string.cancel));

                navHeaderLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                getSupportActionBar().setBackgroundDrawable( new ColorDrawable(getResources().getColor(R.color.colorPrimary)));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                }
                break;
            case connected:
                connectingTextView.setVisibility(View.VISIBLE);
                loadingProgressBar.setVisibility(View.GONE);
                disconnectButton.setVisibility(View.VISIBLE);
                checkedImageView.setVisibility(View.VISIBLE);
                disconnectedTextView.setVisibility(View.GONE);
                connectButton.setVisibility(View.GONE);
                openBrowserButton.setVisibility(View.VISIBLE);

                //Set text & font of connected title
                connectingTextView.setText(getString(R.string.is_connected, getString(R.string.app_name)));
                connectingTextView.setTypeface(Typeface.DEFAULT_BOLD);

                // Connected uses the Disconnect colour family for the button, header, action bar
                // and status bar.
                disconnectButton.setBackgroundResource(R.drawable.disconnect_background);
                disconnectButton.setTextColor(getResources().getColor(R.color.colorWhite));
                disconnectButton.setText(getString(R.string.state_disconnected));

                navHeaderLayout.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDisconnect));
                getSupportActionBar().setBackgroundDrawable( new ColorDrawable(getResources().getColor(R.color.colorPrimaryDisconnect)));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDarkDisconnect));
                }
                break;
        }
    }

    /**
     * Picks the first server with a different IP so a restart after a failed session tries another
     * host; if none is found the current server is kept.
     */
    private void resetOptimalServer(){
        if (currentServer != null && currentServer.isOptimalServer()){

            Server newOptimalServer = databaseHelper.getFirstServerWithout(currentServer.getIp());
            if (newOptimalServer != null) currentServer = newOptimalServer;
        }
    }

    //Download servers on first launch, otherwise refresh them in the background
    private void checkToDownloadServersIfNeed(){
        // A running VPN takes priority: the screen must show the server the tunnel uses instead of
        // downloading a new choice.
        if (!isVPNConnected) {
            // First launch: nothing is stored yet, so the download is shown in the foreground, and
            // without network an error dialog closes the screen.
            if (!PreferencesHelper.firstDownloaded()) {
                if (ConnectivityReceiver.isConnected()) {
                    onBackgroundMode = false;
                    downloadServers();
                }
                else showErrorDialog(getString(R.string.network_error_message), true);

                // Scheduled on first launch only, whether or not the download could start.
                AlarmManagerHelper.scheduleDownloadServers(getBaseContext());
            } else {
                // Later launches refresh silently when online and immediately show the first
                // stored server, so the screen works offline too.
                if(ConnectivityReceiver.isConnected()) {
                    onBackgroundMode = true;
                    downloadServers();
                }

                currentServer = databaseHelper.getFirstServer();
                if (currentServer != null) currentServer.setOptimalServer(1);
                updateServerCity();
            }
        } else {
            // The IP and optimal flag saved in startVpn restore the same server after the app is
            // reopened.
            String ip = PreferencesHelper.getIpServerConnected();

            Server server = databaseHelper.getServerByIp(ip);
            if (server != null){
                server.setOptimalServer(PreferencesHelper.isOptimalServer() ? 1 : 0);
                currentServer = server;
                showCurrentServer();
            }else {
                // The saved IP is no longer in the database, so the first server is shown instead;
                // showCurrentServer is not called on this path.
                currentServer = databaseHelper.getFirstServer();
                if (currentServer != null) currentServer.setOptimalServer(1);
            }
        }
    }

    @Override
    protected void downloadServers(){

        if(!onBackgroundMode&&!isFinishing()){
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(String.format(getString(R.string.downloading), 0));
            progressDialog.setMessage(getString(R.string.downloading_title));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        super.downloadServers();
    }

    //Show dialog error
    private void showErrorDialog(String message, final boolean isExit){
        // Dialogs cannot be shown on a finishing activity.
        if (isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.error)).setMessage(message)
                .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // With isExit true, back closes the drawer if open and otherwise leaves
                        // the activity.
                        if (isExit)onBackPressed();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The status extra must name a VpnStatus.ConnectionStatus constant, since valueOf throws for
     * any other name. Only while the VPN counts as active does the layout follow the broadcast.
     */
    private void receiveStatus(Context context, Intent intent) {
        if(checkStatus()) {
            changeButtonConnectTitle(VpnStatus.ConnectionStatus.valueOf(intent.getStringExtra("status")));
        }

        String type = intent.getStringExtra("detailstatus");
        // NOPROCESS means the VPN process ended; that may lead to a restart or to the idle layout.
        if(type.equals("NOPROCESS")){
            // Re-checks after 1000 ms, so a VPN that becomes active again within that second does
            // not trigger prepareStopVPN.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!VpnStatus.isVPNActive())prepareStopVPN();
                }
            }, 1000);
        }
    }

    private boolean checkStatus(){
        return VpnStatus.isVPNActive();
    }

    private boolean isVPNConnected(){
        return VpnStatus.isVPNConnected();
    }

    //Update the UI to match the connection status
    private void changeButtonConnectTitle(VpnStatus.ConnectionStatus level){
        // Only start and connected change the layout; other levels leave it as is, and the idle
        // layout is set from prepareStopVPN.
        switch (level){
            case LEVEL_START:
                setupStatusUI(STATUS_VPN.connecting);
                break;
            case LEVEL_CONNECTED:
                setupStatusUI(STATUS_VPN.connected);
                break;
        }
    }

    //Prepare VPN;
    private void prepareVpnToStart() {
        // Any exception while decoding or parsing, such as invalid Base64, ends in the same toast
        // as a parse failure.
        try{
            if (loadVpnProfile()) {
                startVpn();
            } else {
                Toast.makeText(this, getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            Toast.makeText(this, getString(R.string.server_error_loading_profile), Toast.LENGTH_SHORT).show();
        }
    }

    //Load VPN profile
    private boolean loadVpnProfile()
    {
        // The stored config is Base64 text; the decoded bytes are read as an OpenVPN config
        // through an InputStreamReader with the platform charset.
        byte[] data = Base64.decode(currentServer.getConfigData(), Base64.DEFAULT);
        ConfigParser configParser = new ConfigParser();
        InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(data));
        try {
            configParser.parseConfig(isr);
            // The parsed profile is renamed after the country and registered with ProfileManager
            // before it can be launched.
            vpnProfile = configParser.convertProfile();
            vpnProfile.mName = currentServer.getCountryLong();
            ProfileManager.getInstance(this).addProfile(vpnProfile);
            return true;
        }
        catch (IOException | ConfigParser.ConfigParseError e)
        {
            e.printStackTrace();
            return false;
        }
    }

    //Start Vpn
    private void startVpn() {
        // Set before permission is known; onActivityResult resets it if the user refuses.
        isVPNConnected = true;
        setupStatusUI(STATUS_VPN.connecting);

        //Save current server connected info to share pref, used when re-open app
        PreferencesHelper.setOptimalServer(currentServer.isOptimalServer());
        PreferencesHelper.setIpServerConnected(currentServer.getIp());


        // prepare returns an intent when the user must still grant VPN consent and null when
        // consent exists. The null case calls onActivityResult directly with RESULT_OK, so both
        // paths launch the VPN from one place.
        Intent intent = VpnService.prepare(this);
        if (intent != null)
        {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try
            {
                startActivityForResult(intent, START_VPN_PROFILE);
            }
            catch (ActivityNotFoundException ane)
            {
                // Devices without a VPN consent screen only get a log entry; the connecting layout
                // stays.
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        }
        else
        {
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
        }
    }

    /**
     * Example: an optimal server connected through the connect button ends with NOPROCESS. The
     * flag is true, so a different first server is chosen, the VPN is started again and the flag
     * is cleared. A second end then falls to the else branch and shows the idle layout.
     */
    private void prepareStopVPN(){
        isVPNConnected = false;

        //Check server is optimal change status and restart vpn(just are apply to optimal server)
        if (currentServer != null && currentServer.isOptimalServer() && isEnableReStartVpn){
            resetOptimalServer();
            prepareVpnToStart();
            isEnableReStartVpn = false;
        }else {
            setupStatusUI(STATUS_VPN.normal);
        }
    }

    //Stop VPN
    private void stopVpn() {
        // The profile is marked disconnected even when no management interface is available to
        // stop.
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        if (openVPNService != null && openVPNService.getManagement() != null){
            openVPNService.getManagement().stopVPN(false);
        }
    }

    //Open server to select
    private void openServerActivity(){
        // The picker gets the current server and running flag, and its choice returns under
        // REQUEST_CODE_CHANGE_SERVER.
        Intent intent = new Intent(this,SelectServerActivity.class );
        intent.putExtra("CURRENT_SERVER", currentServer);
        intent.putExtra("VPN_CONNECTED", isVPNConnected);
        startActivityForResult(intent, REQUEST_CODE_CHANGE_SERVER);
    }

    //Support
    private void support(){
        // Lists every app that handles ACTION_SEND, sorted by label, and sends a message with
        // device details through the one the user taps.
        final String subject = getResources().getString(R.string.app_name);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/octet-stream");
        PackageManager pm = getPackageManager();
        final List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
        // Labels are loaded in every comparison, so sorting cost grows with the number of apps
        // times log of that number.
        Collections.sort(matches, new Comparator<ResolveInfo>() {

            @Override
            public int compare(ResolveInfo o1, ResolveInfo o2) {
                ApplicationInfo first = o1.activityInfo.applicationInfo;
                ApplicationInfo second = o2.activityInfo.applicationInfo;
                String name1 = first.loadLabel(getPackageManager()).toString();
                String name2 = second.loadLabel(getPackageManager()).toString();
                return name1.compareTo(name2);
            }
        });

        final ShareIntentListAdapter adapter = new ShareIntentListAdapter(this,
                matches.toArray(new ResolveInfo[matches.size()]));

        View viewShareIntent = LayoutInflater.from(this).inflate(R.layout.share_intent_list, null);
        final ListView lvItem = viewShareIntent.findViewById(R.id.list_share_intent);
        lvItem.setAdapter(adapter);
        TextView txtTitle = viewShareIntent.findViewById(R.id.txt_title_share_intent);
        txtTitle.setText("Send...");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(viewShareIntent);
        final AlertDialog alertDialog = builder.create();
        lvItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position,
                                    final long id) {

                alertDialog.dismiss();

                final ResolveInfo launchable = adapter.getItem(position);
                final StringBuilder content = new StringBuilder();
                // Four empty lines leave room for the user's own text above the diagnostic block.
                for (int i = 0; i < 4; i++) {
                    content.append("\n");
                }
                content.append("--------------------------------- \n");
                content.append("UUID: " + Utils.getIdDevice(getApplicationContext()) + "\n");
                content.append("Device Name: " + Utils.getDeviceUniqueID(getApplicationContext()) + "\n");
                content.append("Android version: " + Build.VERSION.SDK_INT).append("\n");

                // The package name decides the message format: a name containing "android.gm" gets
                // an RFC 822 email with the support address, "mms" gets an SMS body only, and any
                // other app gets plain text with subject and title but no recipient.
                if (launchable.activityInfo.packageName.contains("android.gm")) {
                    final Intent email = new Intent(Intent.ACTION_SEND);
                    email.setClassName(launchable.activityInfo.packageName, launchable.activityInfo.name);
                    email.setType("message/rfc822");
                    email.putExtra(Intent.EXTRA_SUBJECT, subject);
                    email.putExtra(Intent.EXTRA_TEXT, content.toString());
                    email.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.email_support)});
                    startActivity(email);

                } else if (launchable.activityInfo.packageName.contains("mms")) {
                    final Intent sms = new Intent(Intent.ACTION_SEND);
                    sms.setClassName(launchable.activityInfo.packageName, launchable.activityInfo.name);
                    sms.setType("vnd.android-dir/mms-sms");
                    sms.putExtra(Intent.EXTRA_TEXT, content.toString());
                    startActivity(sms);

                } else {
                    final Intent email = new Intent(Intent.ACTION_SEND);
                    email.setClassName(launchable.activityInfo.packageName, launchable.activityInfo.name);
                    email.setType("text/plain");
                    email.putExtra(Intent.EXTRA_SUBJECT, subject);
                    email.putExtra(Intent.EXTRA_TEXT, content.toString());
                    email.putExtra(Intent.EXTRA_TITLE, subject);
                    startActivity(email);
                }
            }
        });
        alertDialog.show();
    }

    //Rate app
    private void rateApp() {
        // Opens the store app by market URI; if starting it throws, such as when no app handles
        // that scheme, the same page is opened over https.
        String package_ = Utils.getPackage(this.getApplicationContext());
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + package_));
            startActivity(intent);
        } catch (Exception e) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + package_));
            startActivity(i);
        }
    }

    //Share
    private void shareApp(){
        String package_ = Utils.getPackage(this.getApplicationContext());
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The share text is built from the app name and the store web address for this package.
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text,
                getString(R.string.app_name), "https://play.google.com/store/apps/details?id=" + package_));
        intent.setType("text/plain");
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK){
            switch (requestCode){
                case START_VPN_PROFILE:
                    // Uses the profile loaded just before startVpn; reached both from the consent
                    // screen and from the direct call in startVpn.
                    VPNLaunchHelper.startOpenVpn(vpnProfile, getBaseContext());
                    break;
                case REQUEST_CODE_CHANGE_SERVER:
                    // A RESULT_OK from the picker is expected to carry the SERVER_SELECTED extra.
                    Server serverSelected = data.getExtras().getParcelable("SERVER_SELECTED");

                    // With no current server the picked one is ignored.
                    if (serverSelected != null && currentServer != null){
                        String currentServerIp = currentServer.getIp();
                        currentServer = serverSelected;

                        showCurrentServer();
                        // Example: connected to IP A and picking B restarts the VPN on B; picking
                        // A again only updates the flag and name.
                        if (isVPNConnected&&!currentServerIp.equals(currentServer.getIp()))prepareVpnToStart();
                    }
                    break;
            }
        }else{
            // Refused or cancelled consent returns the screen to idle and clears the running flag.
            if (requestCode == START_VPN_PROFILE){
                isVPNConnected = false;
                setupStatusUI(STATUS_VPN.normal);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // BIND_AUTO_CREATE creates the service if it is not running, so openVPNService is usually
        // set while resumed.
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if(!isLauncher){
            AdsManager.getInstance().showInterstitial();
        }
        isLauncher = false;


        // Recomputed from VpnStatus so a session started or stopped while this screen was away is
        // shown correctly.
        isVPNConnected = isVPNConnected();
        STATUS_VPN statusVPN = isVPNConnected?STATUS_VPN.connected:STATUS_VPN.normal;
        setupStatusUI(statusVPN);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the bindService call in onResume.
        unbindService(serviceConnection);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onBackPressed()
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer is closed first; back only leaves the activity when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // No menu items are handled here; the base implementation decides.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Home needs no action; the drawer just closes below.
        if (id == R.id.nav_home)
        {

        }
        else if (id == R.id.nav_server)
        {
            // Unchecked so the server item is not left highlighted after returning from the
            // picker.
            item.setChecked(false);
            openServerActivity();
        }
        else if (id == R.id.nav_support)
        {
            support();
        }
        else if (id == R.id.nav_share)
        {
            shareApp();
        }
        else if (id == R.id.nav_rate)
        {
            rateApp();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    public void onClick(View view)
    {
        // Dispatches clicks by view id; ids not listed fall to the default branch and do nothing.
        switch (view.getId())
        {
            default: break;
            case R.id.btn_change_server:
                openServerActivity();
                break;
            case R.id.btn_connect:
                // Without network no start is attempted; the toast message is centred when its
                // text view can be found.
                if(!ConnectivityReceiver.isConnected()){
                    Toast toast = Toast.makeText(this, getString(R.string.network_error_message), Toast.LENGTH_SHORT);
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if( v != null) v.setGravity(Gravity.CENTER);
                    toast.show();
                    return;
                }
                if (currentServer == null)
                {
                    //Fall back to the first server in DB
                    currentServer = databaseHelper.getFirstServer();
                    if (currentServer != null) currentServer.setOptimalServer(1);
                }
                if(currentServer != null){
                    // Automatic restart is allowed only for a server that was picked
                    // automatically.
                    isEnableReStartVpn = currentServer.isOptimalServer();
                    prepareVpnToStart();
                }

                break;
            case R.id.btn_disconnect:
                // Cleared before stopping so the following NOPROCESS status leads to the idle
                // layout and not to a restart.
                isEnableReStartVpn = false;
                stopVpn();
                break;

            case R.id.btn_open_browser:
                try
                {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://www.myip.com/"));
                    startActivity(i);
                }
                catch (Exception e)
                {

                }
                break;
        }
    }

    /**
     * The three layouts setupStatusUI knows how to draw.
     */
    public enum STATUS_VPN {
        normal, connecting, connected
    }
}
