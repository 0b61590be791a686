/*
 * Tests drive PluginInApp against a test IabHelper whose store answers paid or unpaid, as set by
 * setStoreAnswersPaid. A purchase starts the store's screen for a result; finishPurchaseScreen
 * checks its SKU and hands a result code back to the activity. The plugin then reports PurchaseS
 * or PurchaseF with an error code. The paid setting is set through a static call and outlives the
 * test, so the @After method puts it back to unpaid.
 */
package com.brirotro.pluginmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evrilio.oneline_gg.AppActivity;
import com.mobirix.google.IabHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PluginInAppTest {
    static final String INIT = "{\"PluginName\":\"PluginInApp\",\"CallFunction\":\"init\",\"Param\":{\"GameID\":\"oneline\",\"GameType\":\"0\",\"Debug\":true}}";
    /**
     * Kept so a test can pause, stop and destroy the activity.
     */
    ActivityController<AppActivity> app;
    AppActivity activity;

    @Before
    public void setUp() {
        app = Game.start();
        activity = app.get();
    }

    @After
    public void storeUnpaid() {
        // Restores the unpaid default for the next test.
        IabHelper.setStoreAnswersPaid(false);
    }

    /** The player finishes the store's purchase screen with resultCode. */
    void finishPurchaseScreen(String sku, int resultCode) {
        // The screen the plugin started for a result. Its intent carries the SKU that was asked
        // for.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(sku, screen.intent.getStringExtra(IabHelper.EXTRA_SKU));
        // The same intent goes back with the result code and no data.
        shadowOf(activity).receiveResult(screen.intent, resultCode, null);
    }

    @Test
    public void initSetsUpAndReportsNothingOwned() throws Exception {
        Game.send(INIT);
        JSONObject reply = Game.await("PurchaseF");
        // With nothing owned, init reports PurchaseF with error code 0.
        assertEquals(0, reply.getInt("errorCode"));
    }

    @Test
    public void purchaseFailsUnpaidAndSucceedsPaid() throws Exception {
        Game.send(INIT);
        Game.await("PurchaseF");
        Game.send("{\"PluginName\":\"PluginInApp\",\"CallFunction\":\"Purchase\",\"Param\":{\"Code\":\"ruby200\"}}");
        finishPurchaseScreen("ruby200", Activity.RESULT_OK);
        JSONObject failed = Game.await("PurchaseF", 2);
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_ERROR, failed.getInt("errorCode"));
        // While the store answers unpaid, even RESULT_OK ends in a failure with the error code and
        // this message.
        assertEquals("Payment not received.", failed.getString("strErrorMessage"));

        IabHelper.setStoreAnswersPaid(true);
        Game.send("{\"PluginName\":\"PluginInApp\",\"CallFunction\":\"Purchase\",\"Param\":{\"Code\":\"ruby410\"}}");
        finishPurchaseScreen("ruby410", Activity.RESULT_OK);
        JSONObject bought = Game.await("PurchaseS");
        assertEquals("ruby410", bought.getString("PurchaseCode"));
        assertEquals("ruby410", bought.getString("Sku"));
        // A paid purchase reports its code, SKU and an order id starting with "GPA.".
        assertTrue(bought.getString("OrderID").startsWith("GPA."));

        Game.send("{\"PluginName\":\"PluginInApp\",\"CallFunction\":\"Purchase\",\"Param\":{\"Code\":\"ruby200\"}}");
        finishPurchaseScreen("ruby200", Activity.RESULT_CANCELED);
        // Cancelling the screen reports the user-cancelled code.
        assertEquals(IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED, Game.await("PurchaseF", 3).getInt("errorCode"));
    }

    @Test
    public void leftoverIsConsumedAtInitAndBroadcastQueriesAgain() throws Exception {
        IabHelper.setStoreAnswersPaid(true);
        // A second helper buys ruby630 with request code 1 before the plugin is set up, leaving
        // that purchase for init to find.
        IabHelper earlier = new IabHelper(activity, "oneline", "0");
        earlier.launchPurchaseFlow(activity, "ruby630", 1, (result, purchase) -> {});
        assertTrue(earlier.handleActivityResult(1, Activity.RESULT_OK, null));

        Game.send(INIT);
        JSONObject consumed = Game.await("PurchaseS");
        assertEquals("ruby630", consumed.getString("Sku"));
        // Init consumes the leftover purchase, reports it as PurchaseS and sends no failure.
        assertTrue(Game.received("PurchaseF").isEmpty());

        // The purchases-updated broadcast makes the plugin query again, which reports PurchaseF.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Game.await("PurchaseF");

        PluginInApp plugin = (PluginInApp) PluginManager.sListeners.get("PluginInApp");
        // A request code the plugin did not start is left unhandled.
        assertFalse(plugin.onActivityResult(1234, Activity.RESULT_OK, null));

        // After the activity is destroyed, the same broadcast triggers nothing, so PurchaseF stays
        // at one.
        app.pause().stop().destroy();
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        Game.settle(200);
        assertEquals(1, Game.received("PurchaseF").size());
    }
}
