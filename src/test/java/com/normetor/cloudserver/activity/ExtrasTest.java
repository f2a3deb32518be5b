/*
 * Drives MainActivity's drawer actions and its ad setup through the app's own handlers. select
 * calls onNavigationItemSelected directly with an item from nav_view, and addApp registers a
 * resolvable activity with the PackageManager so the app's intent queries find it. The support
 * flow opens a dialog that lists those apps. Picking a row starts a message whose type, target and
 * extras depend on the app, and the device details are always at the end. The remaining tests
 * check share, rate with its fallback, back handling, and the state of banners and the
 * interstitial.
 */
package com.normetor.cloudserver.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.normetor.cloudserver.R;
import com.normetor.cloudserver.utils.AdsManager;
import com.normetor.cloudserver.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExtrasTest extends AppTest {

    /**
     * Expected both in the share text and as the fallback page for rating.
     */
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=com.normetor.cloudserver";

    private MainActivity main;

    private void select(int item) {
        NavigationView navigation = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(navigation.getMenu().findItem(item));
    }

    private void addApp(Intent intent, String packageName, String label) {
        // The label is set on the ResolveInfo and on its ApplicationInfo, so the row shows the
        // given label.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        // The activity name is derived from the package, e.g. org.example.mail gives
        // org.example.mail.Send.
        info.activityInfo.name = packageName + ".Send";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.activityInfo.applicationInfo.nonLocalizedLabel = label;
        info.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    // picks the app at position in the support dialog and returns the message sent to it
    private Intent sendSupportWith(int position, String label) {
        select(R.id.nav_support);
        // The row is built straight from the dialog list's adapter; with a null convertView,
        // getView inflates a new one.
        ListView apps = ShadowDialog.getLatestDialog().findViewById(R.id.list_share_intent);
        View row = apps.getAdapter().getView(position, null, apps);
        assertEquals(label, ((TextView) row.findViewById(R.id.txt_share_intent)).getText().toString());
        // The click goes through the list's item listener as a tap would, with the id equal to the
        // position.
        apps.performItemClick(row, position, position);
        Intent message = shadowOf(main).getNextStartedActivity();
        // The message must end with a separator line, then the installation UUID, manufacturer and
        // model, and SDK level, each on its own line.
        assertTrue(message.getStringExtra(Intent.EXTRA_TEXT).endsWith("--------------------------------- \n"
                + "UUID: " + Utils.getIdDevice(app) + "\nDevice Name: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid version: " + Build.VERSION.SDK_INT + "\n"));
        return message;
    }

    @Test
    public void supportSendsTheDeviceDetailsThroughThePickedApp() {
        main = launch();
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream");
        // The apps are registered in this order, yet the rows checked below come out in a
        // different order, so the dialog does not keep registration order.
        addApp(send, "org.example.mail", "Zmail");
        addApp(send, "com.google.android.gm", "Gmail");
        addApp(send, "com.android.mms", "Messaging");

        // The mail app at row 0 gets an email intent aimed at its package, carrying the support
        // address and the subject.
        Intent email = sendSupportWith(0, "Gmail");
        assertEquals("message/rfc822", email.getType());
        assertEquals("com.google.android.gm", email.getComponent().getPackageName());
        assertArrayEquals(new String[]{app.getString(R.string.email_support)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Cloud Server", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // The messaging app gets the sms type and no subject.
        Intent sms = sendSupportWith(1, "Messaging");
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertNull(sms.getStringExtra(Intent.EXTRA_SUBJECT));

        // Any other app gets plain text that still carries the subject.
        Intent text = sendSupportWith(2, "Zmail");
        assertEquals("text/plain", text.getType());
        assertEquals("Cloud Server", text.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareSendsTheStoreLink() {
        main = launch();
        select(R.id.nav_share);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The text is the share_text string formatted with the app name and the store page.
        assertEquals(app.getString(R.string.share_text, "Cloud Server", STORE_PAGE), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheMarketOrElseTheStorePage() {
        main = launch();
        // With this set, startActivity throws when no activity resolves the intent, so the market
        // intent fails until an app is registered for it.
        shadowOf(app).checkActivities(true);
        addApp(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_PAGE)), "org.example.browser", "Browser");
        select(R.id.nav_rate);
        // Only a browser is registered, so the market intent has no handler and the store page
        // opens instead.
        assertEquals(STORE_PAGE, shadowOf(main).getNextStartedActivity().getDataString());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.normetor.cloudserver"));
        addApp(market, "org.example.market", "Market");
        select(R.id.nav_rate);
        // Once a market app exists, the market intent is the one started.
        assertEquals(market.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void backClosesTheOpenDrawerThenLeaves() {
        main = launch();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // The close animates; twenty steps of 100 ms move the main looper on about two seconds and
        // let the drawer settle.
        for (int i = 0; i < 20; i++) {
            drawer.computeScroll();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        // With the drawer closed, back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void bannersWaitHiddenAndLaterResumesAskForTheInterstitial() throws Exception {
        // Clears the static singleton so that this test gets a new AdsManager whose interstitial
        // has not loaded.
        setField(AdsManager.class, null, "instance", null);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        LinearLayout ads = controller.get().findViewById(R.id.ads_main_layout);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        // The banner is added but starts hidden.
        assertFalse(visible(ads.getChildAt(0)));

        InterstitialAd interstitial = (InterstitialAd) getField(AdsManager.class, AdsManager.getInstance(), "interstitialAd");
        assertFalse(interstitial.isLoading());
        // Setup's first resume leaves the interstitial idle; only a later resume starts loading
        // it.
        controller.pause().resume();
        assertTrue(interstitial.isLoading());

        // SelectServerActivity puts its own hidden banner in ads_server_layout.
        ads = Robolectric.buildActivity(SelectServerActivity.class).setup().get().findViewById(R.id.ads_server_layout);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertFalse(visible(ads.getChildAt(0)));
    }
}
