/*
 * Drives one PluginPlayGames inside a started AppActivity through Game.send and checks sign-in,
 * logout and the leaderboard and achievement screens. Each case adds only the accounts and
 * permissions it needs, and the outcome follows from that setup. With an account alone, onStart
 * signs in. Login without the permissions asks for them, and Login with the permissions but no
 * account opens the chooser under GameHelper.RC_RESOLVE. comeBack is how the cases cause onStart
 * again.
 */
package com.brirotro.pluginmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.evrilio.oneline_gg.AppActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PluginPlayGamesTest {
    static final String[] LOGIN_PERMISSIONS = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE};
    ActivityController<AppActivity> app;
    AppActivity activity;

    @Before
    public void setUp() {
        app = Game.start();
        activity = app.get();
    }

    void addAccount(String name) {
        shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
    }

    void grantLoginPermissions() {
        shadowOf(activity.getApplication()).grantPermissions(LOGIN_PERMISSIONS);
    }

    /** The player leaves the app and comes back to it: onStop, then onStart. */
    void comeBack() {
        // restart between stop and resume is what runs onStart again; Game.idle lets the work it
        // posts finish.
        app.pause().stop().restart().resume();
        Game.idle();
    }

    static void send(String function) {
        Game.send(Game.command("PluginPlayGames", function, null));
    }

    @Test
    public void onStartSignsInWithTheDevicesAccount() throws Exception {
        addAccount("kim@example.com");
        // onStart signs in with the device's account even though no permission was granted here.
        comeBack();
        JSONObject login = Game.await("LogIn");
        assertEquals("kim@example.com", login.getString("EMail"));
        assertEquals("kim", login.getString("PlayerName"));
    }

    @Test
    public void withoutAccountSignInFailsAndLoginOpensTheChooser() throws Exception {
        // No account is on the device, so the sign-in at onStart fails.
        comeBack();
        Game.await("LogInFailed");
        grantLoginPermissions();
        send("Login");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GameHelper.RC_RESOLVE, chooser.requestCode);
        addAccount("lee@example.com");
        // The chooser's OK, once an account exists, completes the sign-in with it.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals("lee@example.com", Game.await("LogIn").getString("EMail"));
    }

    @Test
    public void loginAsksForPermissionsFirst() throws Exception {
        addAccount("kim@example.com");
        // The permissions are not granted, so Login first requests them, with GET_ACCOUNTS first.
        send("Login");
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // A denial, here of GET_ACCOUNTS, ends in LogInFailed; the same request with both granted
        // signs in.
        activity.onRequestPermissionsResult(requestCode, LOGIN_PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        Game.await("LogInFailed");
        activity.onRequestPermissionsResult(requestCode, LOGIN_PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Game.await("LogIn");
    }

    @Test
    public void loginStartActsOnlyWhileConnecting() throws Exception {
        grantLoginPermissions();
        // Sent with no sign-in attempt under way, LoginStart does nothing: no result message and
        // no screen.
        send("LoginStart");
        Game.settle(100);
        assertTrue(Game.received("LogIn").isEmpty() && Game.received("LogInFailed").isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // restart runs onStart, and with no account its connection is still pending when
        // LoginStart arrives ahead of Game.idle; LoginStart then opens the chooser and no failure
        // is reported.
        app.pause().stop().restart();
        // Called on the listener directly, so the message needs no PluginName.
        PluginManager.sListeners.get("PluginPlayGames").ReceiveMessageProcess("{\"CallFunction\":\"LoginStart\"}");
        Game.idle();
        assertEquals(GameHelper.RC_RESOLVE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(Game.received("LogInFailed").isEmpty());
    }

    @Test
    public void logoutAndCheckConnection() throws Exception {
        addAccount("kim@example.com");
        comeBack();
        Game.await("LogIn");
        send("CheckConnection");
        // While signed in, CheckConnection answers google_logout_popup; after Logout it answers
        // google_disconnect1.
        Game.await("google_logout_popup");
        send("Logout");
        Game.await("LogOut");
        send("CheckConnection");
        Game.await("google_disconnect1");
        // After Logout, coming back does not sign in again, so LogIn stays at one.
        comeBack();
        Game.settle(100);
        assertEquals(1, Game.received("LogIn").size());
    }

    @Test
    public void leaderboardsAndAchievements() throws Exception {
        addAccount("kim@example.com");
        // Not signed in yet, so the board can't open.
        send("ShowLeaderBoard");
        Game.await("google_disconnect_leaderboard");
        Game.send("{\"PluginName\":\"PluginPlayGames\",\"CallFunction\":\"SetLeaderBoard\",\"Key\":\"board1\",\"Score\":10}");

        grantLoginPermissions();
        send("Login");
        Game.await("LogIn");
        Game.send("{\"PluginName\":\"PluginPlayGames\",\"CallFunction\":\"SetLeaderBoard\",\"Key\":\"board1\",\"Score\":40}");
        // The board keeps the best score: 40 stays after 30 is sent.
        Game.send("{\"PluginName\":\"PluginPlayGames\",\"CallFunction\":\"SetLeaderBoard\",\"Key\":\"board1\",\"Score\":30}");
        Game.send("{\"PluginName\":\"PluginPlayGames\",\"CallFunction\":\"ShowSingleLeaderBoard\",\"Key\":\"board1\"}");
        ShadowActivity.IntentForResult board = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9004, board.requestCode);
        assertEquals(40L, board.intent.getBundleExtra("scores").getLong("player:kim@example.com"));

        Game.send("{\"PluginName\":\"PluginPlayGames\",\"CallFunction\":\"GameService_SetAchievements\",\"Param\":{\"Achievements\":\"first_clear\"}}");
        send("GameService_ShowAchievements");
        ShadowActivity.IntentForResult achievements = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(achievements.intent.getStringArrayListExtra("unlocked").contains("first_clear"));

        send("ShowLeaderBoard");
        ShadowActivity.IntentForResult all = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9004, all.requestCode);
        // A result of 10001 from the board reports google_disconnect; a result of 0 then leads to
        // a second LogIn.
        shadowOf(activity).receiveResult(all.intent, 10001, null);
        Game.await("google_disconnect");
        shadowOf(activity).receiveResult(all.intent, 0, null);
        Game.await("LogIn", 2);

        // PluginPlayGames reports this fixed SDK version.
        assertEquals("8487000", PluginManager.ReceiveMessageProcessString(
                "{\"PluginName\":\"PluginPlayGames\",\"CallFunction\":\"getSDKVersion\"}"));
    }
}
