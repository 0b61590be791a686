/*
 * Tests drive PluginAdmob with JSON messages sent through Game and check four things: the ad views
 * in the activity's window, the dialogs a tapped ad opens, the messages the game receives, and how
 * many ad requests are logged under tag AdService. Each test gets a fresh activity and an empty
 * plugin table from setUp. INIT names one unit per ad, and requests() counts by those names. Some
 * tests post messages straight to PluginManager and step the main looper one task at a time, so
 * they can look at an ad before the queued work behind it has run.
 */
package com.brirotro.pluginmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.evrilio.oneline_gg.AppActivity;
import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginAdmobTest {
    /**
     * Unit ids: Key is the middle ad ("middle"), Interstitial_key the full-screen ad ("full") and
     * Bottom_Key the banner ("bottom"). requests() matches these exact names.
     */
    static final String INIT = "{\"PluginName\":\"PluginAdmob\",\"CallFunction\":\"init\",\"Param\":"
            + "{\"Key\":\"middle\",\"Interstitial_key\":\"full\",\"Bottom_Key\":\"bottom\"}}";
    AppActivity activity;

    @Before
    public void setUp() {
        activity = Game.launch();
    }

    static String call(String function) {
        // No Param: the plugin functions these tests call read nothing beyond the function name.
        return Game.command("PluginAdmob", function, null);
    }

    /** The ad views in the activity: the middle ad first, then the bottom banner. */
    List<AdView> adViews() {
        // The search starts at the decor view, so ads added anywhere in the window are found, in
        // the order the view tree holds them.
        List<AdView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    static void collect(View view, List<AdView> found) {
        // The view is checked before its children, so an AdView that is also a ViewGroup is
        // counted and its children are still searched.
        if (view instanceof AdView) found.add((AdView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    static long requests(String unit) {
        // The unit is matched with its single quotes, so it only counts where it appears as a
        // whole quoted name.
        return ShadowLog.getLogsForTag("AdService").stream().filter(l -> l.msg.contains("'" + unit + "'")).count();
    }

    @Test
    public void initAddsBothAdsHiddenAndReportsTheBannerHeight() throws Exception {
        Game.send(INIT);
        List<AdView> ads = adViews();
        assertEquals(2, ads.size());
        assertEquals(View.GONE, ads.get(0).getVisibility());
        assertEquals(View.GONE, ads.get(1).getVisibility());
        float density = activity.getResources().getDisplayMetrics().density;
        // Pixels, not dp: 50 dp times density, rounded to nearest by adding 0.5 before the cast.
        // Density 1.0 gives (int) 50.5 = 50 and density 1.5 gives (int) 75.5 = 75.
        assertEquals((int) (50 * density + 0.5f), Game.await("ADBottomSize").getInt("Height"));
        // Only keys starting with "A" are kept, which leaves out messages from other plugins at
        // launch. This also pins the order: the banner height comes before the init-done message.
        assertEquals(List.of("ADBottomSize", "AdmobInitAfter"),
                Game.received().stream().map(j -> j.optString("CallFunctionKey")).filter(k -> k.startsWith("A")).toList());
    }

    /** Taps a shown ad: it opens full screen, and closing it reaches the game with this key. */
    static void tapAndClose(AdView ad, String closeKey) {
        ad.performClick();
        Dialog opened = ShadowDialog.getLatestDialog();
        assertTrue(opened.isShowing());
        // Closing, not tapping, is what reports to the game.
        assertEquals(0, Game.received(closeKey).size());
        opened.dismiss();
        // The close message is delivered through the main looper, so it only counts after the
        // looper runs.
        Game.idle();
        assertEquals(1, Game.received(closeKey).size());
    }

    @Test
    public void middleAdShowsOpensAndReloadsOnHideOnlyAfterTwoMinutes() {
        Game.send(INIT);
        AdView middle = adViews().get(0);
        Game.send(call("showAd"));
        assertEquals(View.VISIBLE, middle.getVisibility());
        tapAndClose(middle, "AdMiddleClose");
        Game.send(call("showAd"));
        assertEquals(View.VISIBLE, middle.getVisibility());
        Game.send(call("hideAd"));
        assertEquals(View.GONE, middle.getVisibility());
        // Showing, tapping, showing again and hiding, all within the first minutes, issued only
        // the one request made at init.
        assertEquals(1, requests("middle"));

        // Moves the main looper's clock three minutes ahead, past the two-minute wait in the
        // test's name, without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Game.send(call("hideAd"));
        assertEquals(2, requests("middle"));
        // A second hide with no time passed adds no request.
        Game.send(call("hideAd"));
        assertEquals(2, requests("middle"));
    }

    @Test
    public void bottomBannerShowsOnceLoadedAndOpensOnTap() {
        // Messages skip Game.send's idle, and only two queued tasks are run, so the banner is
        // tapped while the rest of the queue is still waiting.
        PluginManager.ReceiveMessageProcess(INIT);
        PluginManager.ReceiveMessageProcess(call("showBottomAd"));
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        AdView bottom = adViews().get(1);
        bottom.performClick();
        // A tap before the rest of the queue has run opens no dialog.
        assertEquals(null, ShadowDialog.getLatestDialog());
        Game.idle();
        assertEquals(View.VISIBLE, bottom.getVisibility());
        tapAndClose(bottom, "AdClose");
        // The banner's close arrives under AdClose only; no middle-ad key is mixed in.
        assertFalse(Game.received().toString().contains("AdMiddleClose"));
        Game.send(call("showBottomAd"));
        assertEquals(View.VISIBLE, bottom.getVisibility());

        PluginManager.ReceiveMessageProcess(call("hideBottomAd"));
        PluginManager.ReceiveMessageProcess(call("showBottomAd"));
        // After a hide, a new show still leaves the banner hidden once two tasks have run. It
        // becomes visible only when the whole queue has run.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.GONE, bottom.getVisibility());
        Game.idle();
        assertEquals(View.VISIBLE, bottom.getVisibility());
    }

    @Test
    public void interstitialShowsAndClosesOrClosesAtOnce() throws Exception {
        Game.send(INIT);
        Game.send(call("showInterstitialAd"));
        // The first show right after init sends the close key at once and opens no dialog, so the
        // game still gets its close.
        assertEquals(1, Game.received("ADMOB_Interstitial_Close").size());
        Game.send(call("showInterstitialAd"));
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // While the ad is open, no second close has been sent.
        assertEquals(1, Game.received("ADMOB_Interstitial_Close").size());
        long before = requests("full");
        ad.dismiss();
        Game.idle();
        assertEquals(2, Game.received("ADMOB_Interstitial_Close").size());
        // Closing the ad loads the next one: exactly one more request for the "full" unit.
        assertEquals(before + 1, requests("full"));
        Game.send(call("showInterstitialAd"));
        // The third show opens a new dialog rather than the one that was dismissed.
        assertTrue(ShadowDialog.getLatestDialog() != ad && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void initWithoutKeysLoadsNoAd() {
        // An empty Param gives no unit ids at all.
        Game.send("{\"PluginName\":\"PluginAdmob\",\"CallFunction\":\"init\",\"Param\":{}}");
        Game.send(call("showBottomAd"));
        Game.send(call("showInterstitialAd"));
        assertEquals(View.GONE, adViews().get(1).getVisibility());
        assertEquals(1, Game.received("ADMOB_Interstitial_Close").size());
        // Something is logged under tag ADMob.
        assertFalse(ShadowLog.getLogsForTag("ADMob").isEmpty());
        // getSDKVersion answers synchronously through ReceiveMessageProcessString rather than as a
        // message to the game.
        assertEquals("8487000", PluginManager.ReceiveMessageProcessString(
                "{\"PluginName\":\"PluginAdmob\",\"CallFunction\":\"getSDKVersion\"}"));
    }
}
