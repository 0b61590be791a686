/*
 * Tests start Google Analytics through PluginAnalytics and check the hits it logs under tag GAv4,
 * not what goes over the network. setUp makes that tag log at verbose before the activity launches
 * and grants the two network permissions. Each test uses its own tracking id, and awaitHit matches
 * on tid, so hits still being delivered by another test's worker thread can't satisfy a wait.
 */
package com.brirotro.pluginmgr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.util.Log;

import com.evrilio.oneline_gg.AppActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Google Analytics logs each hit it is asked to send (tag GAv4, verbose); these tests read them. */
@RunWith(RobolectricTestRunner.class)
public class PluginAnalyticsTest {
    AppActivity activity;

    @Before
    public void setUp() {
        // This is set before launch so the first hits, sent at init, are logged too.
        ShadowLog.setLoggable("GAv4", Log.VERBOSE);
        activity = Game.launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    static void init(String key) {
        // Key becomes the tracking id, which shows up in each hit as tid.
        Game.send(Game.command("PluginAnalytics", "init", "{\"Key\":\"" + key + "\"}"));
    }

    /**
     * Waits until a hit with all these parameters was requested. Analytics' one worker thread outlives each test and
     * may first sit out its 5 s wait for a service bound in the test before, so this waits up to 15 s.
     */
    static void awaitHit(String... params) throws InterruptedException {
        // 750 rounds of 20 ms make the 15 s limit.
        for (int i = 0; i < 750; i++) {
            Game.idle();
            for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("GAv4")) {
                // A comma is appended so the last parameter also ends in one. Each wanted
                // parameter must then sit between a space and a comma, so "ea=" only matches an
                // empty action and never "ea=Stage Clear".
                if (l.msg.startsWith("Hit delivery requested: ")
                        && Arrays.stream(params).allMatch(p -> (l.msg + ",").contains(" " + p + ","))) return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no hit with " + Arrays.toString(params) + " in " + ShadowLog.getLogsForTag("GAv4"));
    }

    @Test
    public void initSendsStartEventAndScreenView() throws Exception {
        init("UA-1000-1");
        awaitHit("t=event", "ec=App Event", "ea=Analytics Start", "tid=UA-1000-1");
        awaitHit("t=screenview", "cd=App Start", "tid=UA-1000-1");
    }

    @Test
    public void eventsAndViewsReachTheTracker() throws Exception {
        init("UA-1000-2");
        Game.send("{\"PluginName\":\"PluginAnalytics\",\"CallFunction\":\"TrackingEvent\",\"Action\":\"Stage Clear\"}");
        awaitHit("t=event", "ec=Category", "ea=Stage Clear", "tid=UA-1000-2");
        Game.send("{\"PluginName\":\"PluginAnalytics\",\"CallFunction\":\"TrackingView\",\"View\":\"Shop\"}");
        awaitHit("t=screenview", "cd=Shop", "tid=UA-1000-2");
        Game.send("{\"PluginName\":\"PluginAnalytics\",\"CallFunction\":\"TrackingEvent\"}");
        // With no Action, an event is still sent, with the default category and an empty action.
        awaitHit("t=event", "ec=Category", "ea=", "tid=UA-1000-2");
    }

    @Test
    public void newTrackingSendsAPurchaseInKrw() throws Exception {
        init("UA-1000-3");
        // Tex feeds the tax field, tt. Shipping 0 appears in none of the asserted parameters.
        Game.send("{\"PluginName\":\"PluginAnalytics\",\"CallFunction\":\"NewTracking\",\"Param\":{\"TransactionID\":\"T-9\","
                + "\"OrderRevenue\":1200,\"Tex\":120,\"Shipping\":0,\"ProductName\":\"Ruby\",\"ProductCode\":\"ruby200\","
                + "\"Price\":1200,\"Quantity\":1}}");
        // Amounts come out as decimals, for example 1200 becomes 1200.0. The product id repeats
        // the transaction id, ProductCode goes to the variant field pr1va, and the currency and
        // store name are fixed.
        awaitHit("t=screenview", "cd=transaction", "cu=KRW", "pa=purchase", "ti=T-9", "ta=In-app Store", "tr=1200.0",
                "tt=120.0", "pr1id=T-9", "pr1nm=Ruby", "pr1va=ruby200", "pr1pr=1200.0", "pr1qt=1", "tid=UA-1000-3");
    }

    @Test
    public void eventsAndViewsBeforeAnyKeyAreDropped() throws Exception {
        // Init with no Param, so no tracking id is set.
        Game.send(Game.command("PluginAnalytics", "init", null));
        PluginListener plugin = PluginManager.sListeners.get("PluginAnalytics");
        // The plugin is called directly, without going through PluginManager.
        plugin.ReceiveMessageProcess(Game.command("PluginAnalytics", "TrackingEvent", null));
        plugin.ReceiveMessageProcess(Game.command("PluginAnalytics", "TrackingView", null));
        // 200 ms is given for anything that might still be sent before the check that no hit was
        // requested.
        Game.settle(200);
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("GAv4")) assertFalse(l.msg, l.msg.startsWith("Hit delivery requested: "));
    }
}
