/*
 * Tests cover PluginAndroid. Init reports the country code, the Android id and the network time.
 * The tests also cover the two consent dialogs, the loading dialog, the intents for store and web
 * links, time queries to given hosts, the bill log, toasts and the synchronous queries. setUp
 * starts a local NtpResponder before launching the activity, so the time query at init has
 * something to answer it. The tests set country data through the shadow telephony manager.
 * tearDown waits for time answers still in flight, so they don't land in the next test's log.
 */
package com.brirotro.pluginmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.evrilio.oneline_gg.AppActivity;

import java.util.ArrayList;
import java.util.List;

import ntp.NtpResponder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginAndroidTest {
    /**
     * Init takes no Param.
     */
    static final String INIT = "{\"PluginName\":\"PluginAndroid\",\"CallFunction\":\"init\"}";
    AppActivity activity;
    ShadowTelephonyManager telephony;

    @Before
    public void setUp() throws Exception {
        NtpResponder.start();
        activity = Game.launch();
        // Country codes in these tests come from this shadow's SIM and network values.
        telephony = shadowOf(activity.getSystemService(TelephonyManager.class));
    }

    @After
    public void tearDown() throws Exception {
        Game.settle(300); // network time answers still on their way
    }

    static String call(String function, String param) {
        return Game.command("PluginAndroid", function, param);
    }

    /** What the responder answers now, as the code reads it: seconds since 1900, as an int. */
    static int ntpNow() {
        // Current Unix seconds plus the 1900-to-1970 offset. The sum is above 2^31 - 1, so the int
        // cast wraps it. The plugin's int wraps the same way, so differences like utc - before
        // still come out as a few seconds.
        return (int) (System.currentTimeMillis() / 1000 + 2208988800L);
    }

    @Test
    public void initSendsCountryCodeAndroidIdAndNetworkTime() throws Exception {
        // SIM and network values differ in case. Both are reported lowercase.
        telephony.setSimCountryIso("KR");
        telephony.setNetworkCountryIso("kr");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // This is read before sending, so a correct answer gives utc - before of at least 0. The
        // limit of 5 leaves time for the round trip.
        int before = ntpNow();
        Game.send(INIT);
        JSONObject country = Game.await("CountryCode");
        assertEquals("kr", country.getString("Code"));
        assertEquals("kr", country.getString("RealCode"));
        assertEquals("a1b2c3", Game.await("AndroidID").getString("AndroidID"));
        int utc = Game.await("ReceiveUTC").getInt("UTC");
        assertTrue(utc - before >= 0 && utc - before <= 5);
    }

    @Test
    public void countryCodeComesFromSimElseNetworkElseUs() {
        // Built directly, outside PluginManager, so its fields can be read.
        PluginAndroid plugin = new PluginAndroid(activity);
        telephony.setSimCountryIso("");
        telephony.setNetworkCountryIso("DE");
        // The result is ignored; getISO3166Code1 and RealISO3166Code are read after this call.
        plugin.getISO3166Code();
        // An empty SIM value falls back to the network value, lowercased: "DE" becomes "de".
        assertEquals("de", plugin.getISO3166Code1());
        assertEquals("de", plugin.RealISO3166Code);

        plugin = new PluginAndroid(activity);
        // The network value is still "DE", but on a CDMA phone the code reports "us" and the real
        // code reads "unknown".
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        plugin.getISO3166Code();
        assertEquals("us", plugin.getISO3166Code1());
        assertEquals("unknown", plugin.RealISO3166Code);
    }

    @Test
    public void agreeingToBothDialogsSendsAgreedAndConsentOnFileSkipsThem() throws Exception {
        Game.send(INIT);
        Game.send(call("agreeInfo", null));
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(com.evrilio.eulertrail.R.string.agree_title), shadowOf(terms).getTitle().toString());
        // Agreeing to the terms opens a second dialog and does not yet send Agreed.
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the second dialog open.
        Game.idle();
        AlertDialog person = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(terms, person);
        assertTrue(Game.received("Agreed").isEmpty());
        // Agreed is sent only after both dialogs are accepted, and both consents are then stored.
        person.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.await("Agreed");
        assertTrue(AgreedUseInfo.checkAgreed(activity) && AgreedPersonInfo.checkAgreed(activity));

        // Clears the recorded dialogs, so the null check below proves that no new dialog opened.
        ShadowAlertDialog.reset();
        Game.send(call("agreeInfo", null));
        // With both consents stored, agreeInfo sends Agreed at once.
        assertEquals(2, Game.received("Agreed").size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backOnAConsentDialogRefusesOnce() {
        List<Boolean> answers = new ArrayList<>();
        // Collects each answer the dialog reports.
        AgreedUseInfo.openAgreedDialog(activity, answers::add);
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Back closes the dialog, reports false exactly once and stores no consent.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertEquals(List.of(false), answers);
        assertFalse(AgreedUseInfo.checkAgreed(activity));
    }

    @Test
    public void loadingShowsAndHides() {
        Game.send(INIT);
        Game.send(call("ShowLoading", null));
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        Game.send(call("HideLoading", null));
        assertFalse(first.isShowing());
        Game.send(call("ShowLoading", null));
        // A second ShowLoading after a hide makes a new dialog rather than reusing the first.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void linksStartTheRightIntents() {
        Game.send(INIT);
        // No store app is installed yet, so the developer page opens as a web link.
        Game.send(call("CallHome", null));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        assertTrue(home.getDataString().startsWith("http://play.google.com/store/apps/dev?id="));

        // Once the store package has a launcher activity, CallHome aims the view intent at that
        // package.
        installLauncher("com.android.vending");
        Game.send(call("CallHome", null));
        home = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", home.getComponent().getPackageName());
        assertTrue(home.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Intent.ACTION_VIEW, home.getAction());

        // The URL is passed on unchanged.
        Game.send(call("OpenURL", "{\"URL\":\"https://example.com/\"}"));
        assertEquals("https://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());

        Game.send(call("OpenBanner", "{\"URL\":\"com.example.other\"}"));
        // A package with no launcher gets its market details link, and the app keeps running.
        assertEquals("market://details?id=com.example.other", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        installLauncher("com.example.game");
        // An installed package is launched directly, and the plugin then kills its own process.
        Game.send(call("OpenBanner", "{\"URL\":\"com.example.game\"}"));
        assertEquals("com.example.game", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * Registers an activity with a MAIN/LAUNCHER filter for pkg, so launcher queries on the
     * package manager find it.
     */
    void installLauncher(String pkg) {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void getUtcAsksTheGivenHostAndSendsNothingForAnUnknownOne() throws Exception {
        Game.send(INIT);
        // Waits for init's answer first, so the counts below start at 1.
        Game.await("ReceiveUTC");
        int before = ntpNow();
        // URL is a host name; localhost reaches the responder started in setUp.
        Game.send("{\"PluginName\":\"PluginAndroid\",\"CallFunction\":\"GetUTC\",\"URL\":\"localhost\"}");
        int utc = Game.await("ReceiveUTC", 2).getInt("UTC");
        assertTrue(utc - before >= 0 && utc - before <= 5);

        // An unknown host sends nothing, so the AsyncUTC answer is the third. Waiting 500 ms more
        // and still seeing three shows the failed host never answered late.
        Game.send("{\"PluginName\":\"PluginAndroid\",\"CallFunction\":\"GetUTC\",\"URL\":\"no.such.host.invalid\"}");
        Game.send(call("AsyncUTC", null));
        Game.await("ReceiveUTC", 3);
        Game.settle(500);
        assertEquals(3, Game.received("ReceiveUTC").size());
    }

    @Test
    public void billLogToastAndQueries() {
        Game.send(INIT);
        // Debug true is logged as Test=true, and the fields come out in one line under tag
        // BillLog.
        Game.send(call("SendBillLog", "{\"DeviceID\":\"dev\",\"GameID\":\"game\",\"Message\":\"ruby200\",\"Money\":1200,\"Platform\":1,\"Debug\":true}"));
        assertEquals("DeviceID=dev GameID=game Message=ruby200 Money=1200 Platform=1 Test=true",
                ShadowLog.getLogsForTag("BillLog").get(0).msg);

        Game.send(call("Toast", "{\"Message\":\"Hello\",\"Time\":1}"));
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());

        telephony.setSimCountryIso("jp");
        // Read synchronously: the SIM value set just before is returned at once.
        assertEquals("jp", PluginManager.ReceiveMessageProcessString(call("GetCountryCode", null)));
        // Uptime is elapsed real time in whole seconds.
        assertEquals(SystemClock.elapsedRealtime() / 1000, PluginManager.ReceiveMessageProcessInt(call("GetSystemUptime", null)));
        // An unknown function gives "" for a string query and 0 for an int query.
        assertEquals("", PluginManager.ReceiveMessageProcessString(call("Unknown", null)));
        assertEquals(0, PluginManager.ReceiveMessageProcessInt(call("Unknown", null)));
    }
}
