/*
 * Signs two PluginPlayGames plugins into one process, one per AppActivity, and drives them as the
 * game would. JSON commands built by command go to ReceiveMessageProcess, and screen results go to
 * onActivityResult with the plugin's request codes. The checks then wait through Game.await and
 * Game.until for named messages the game received, optionally for a total count of them, or for
 * plugin fields such as mGameState, mRoomId and mParticipantsState. Each case relies on setUp's
 * order: activities built, their listeners dropped, permissions and accounts in place, then both
 * sign-ins. tearDown disconnects and stops both plugins before the next case.
 */
package com.brirotro.pluginmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evrilio.oneline_gg.AppActivity;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Two devices in one process, each with its own PluginPlayGames signed in on its own account. */
@RunWith(RobolectricTestRunner.class)
public class PluginPlayGamesMultiplayerTest {
    AppActivity activityA, activityB;
    PluginPlayGames a, b;

    @Before
    public void setUp() throws Exception {
        PluginManager.sListeners.clear();
        activityA = Robolectric.buildActivity(AppActivity.class).setup().get();
        activityB = Robolectric.buildActivity(AppActivity.class).setup().get();
        Game.idle();
        // Cleared again after Game.idle has run the activities' startup work, which drops the
        // listeners they registered; a and b are built by hand below and driven directly.
        PluginManager.sListeners.clear();
        // The two activities share one application, so one grant covers both; sign-in asks for
        // these two permissions before it uses an account.
        shadowOf(activityA.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
        // Both accounts go to the one account manager, and the checks expect a to come out as ann
        // and b as bob.
        shadowOf(AccountManager.get(activityA)).addAccount(new Account("ann@example.com", "com.google"));
        shadowOf(AccountManager.get(activityA)).addAccount(new Account("bob@example.com", "com.google"));
        a = signIn(activityA);
        b = signIn(activityB);
    }

    @After
    public void tearDown() throws Exception {
        a.ReceiveMessageProcess(command("DisConnect"));
        b.ReceiveMessageProcess(command("DisConnect"));
        a.onStop();
        b.onStop();
        Game.settle(700); // the game threads' last ticks
    }

    /**
     * Needs the permissions and accounts from setUp; Game.until polls until the helper reports a
     * signed-in client.
     */
    static PluginPlayGames signIn(Activity activity) throws Exception {
        PluginPlayGames plugin = new PluginPlayGames(activity);
        plugin.init(activity, 1);
        plugin.Login();
        Game.until(() -> plugin.mHelper.isSignedIn());
        return plugin;
    }

    static String command(String function) {
        // A PluginPlayGames command with the given CallFunction and no parameters, as in
        // command("DisConnect").
        return Game.command("PluginPlayGames", function, null);
    }

    /** The game on this device sends a stage message to its peers. */
    static void sendStage(PluginPlayGames device, String key, String param) throws Exception {
        // The sender's own id is added to the parameters, so sendStage(a, "RecvStageDone", "{}")
        // sends a SendData command with CallFunctionKey "RecvStageDone" and Param {"SendUserID":
        // a.mMyId}.
        JSONObject p = new JSONObject(param).put("SendUserID", device.mMyId);
        device.ReceiveMessageProcess(new JSONObject(command("SendData")).put("CallFunctionKey", key).put("Param", p).toString());
    }

    /**
     * Returns the GameState of every MultiState message received so far, in order; the cases look
     * for "5" after both plugins reach Done and for "14" after EndNoParticipant.
     */
    static List<String> gameStates() {
        List<String> states = new ArrayList<>();
        for (JSONObject m : Game.received("MultiState")) states.add(m.optString("GameState"));
        return states;
    }

    /**
     * Both plugins start a quick game. Two InitPlayer and two ShowWaitRoom messages with equal
     * room ids show they were matched into one room; the counts hold only when no earlier
     * ShowWaitRoom was received.
     */
    void matchQuickGame() throws Exception {
        a.ReceiveMessageProcess(command("StartQuickGame"));
        b.ReceiveMessageProcess(command("StartQuickGame"));
        Game.await("InitPlayer", 2);
        assertEquals(2, Game.received("ShowWaitRoom").size());
        assertEquals(a.mRoomId, b.mRoomId);
    }

    @Test
    public void quickGamePlaysThroughToDone() throws Exception {
        matchQuickGame();
        // Only a accepts the waiting room.
        a.onActivityResult(PluginPlayGames.RC_WAITING_ROOM, Activity.RESULT_OK, null);
        // The first SendRandom carries Bitone -1.
        assertEquals(-1, Game.await("SendRandom").getInt("Bitone"));
        sendStage(a, "RecvStageRandom", "{\"RandomKey\":" + a.mMyRandom + ",\"Size\":1}");
        JSONObject random = Game.await("RecvStageRandom");
        // b receives a's random key labelled with the name from a's account.
        assertEquals("ann", random.getJSONObject("Param").getString("SendUserName"));
        Game.await("SendRandom", 2);
        // b's waiting room is gone, although b never got its own RESULT_OK.
        assertTrue(!b.mShowRoom);
        sendStage(b, "RecvStageRandom", "{\"RandomKey\":" + b.mMyRandom + ",\"Size\":1}");

        Game.await("SendBegin", 2);
        // The seed both sides expect is the smaller random, so randoms 42 and 17 give Seed 17 in
        // both SendBegin messages.
        int seed = Math.min(a.mMyRandom, b.mMyRandom);
        for (JSONObject begin : Game.received("SendBegin")) assertEquals(seed, begin.getInt("Seed"));
        sendStage(a, "RecvStageBegin", "{\"Seed\":" + seed + "}");
        sendStage(b, "RecvStageBegin", "{\"Seed\":" + seed + "}");
        // Both sides echo the seed, and two MultiActive messages follow.
        Game.await("MultiActive", 2);

        sendStage(a, "RecvStageActive", "{\"Move\":3}");
        Game.await("RecvStageActive");
        // Each side sends Done; the case waits for both plugins' mGameState to be Done, then for a
        // MultiState of "5".
        sendStage(a, "RecvStageDone", "{}");
        sendStage(b, "RecvStageDone", "{}");
        Game.until(() -> a.mGameState == PluginPlayGames.PlayGameState.Done && b.mGameState == PluginPlayGames.PlayGameState.Done);
        Game.until(() -> gameStates().contains("5"));
    }

    @Test
    public void peerLeavingEndsTheGameAndCancelledRoomCloses() throws Exception {
        matchQuickGame();
        a.onActivityResult(PluginPlayGames.RC_WAITING_ROOM, Activity.RESULT_OK, null);
        // b's id is kept before CloseRoom so that it can be matched against the RemovePlayer that
        // a's side reports.
        String bId = b.mMyId;
        b.ReceiveMessageProcess(command("CloseRoom"));
        assertEquals(bId, Game.await("RemovePlayer").getString("PID"));
        Game.await("CloseRoom");
        // Advances the main looper 5 s twice, with real pauses in between, so timed checks fire
        // and the plugins' own threads can post their results.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(600);
        }
        Game.until(() -> a.mGameState == PluginPlayGames.PlayGameState.EndNoParticipant);
        Game.until(() -> gameStates().contains("14"));

        // b starts again alone; its waiting room is the third ShowWaitRoom, after the two from the
        // match.
        b.ReceiveMessageProcess(command("StartQuickGame"));
        Game.await("ShowWaitRoom", 3);
        // Counting CloseRoom first makes the next await wait for a new one instead of the earlier
        // close.
        int closed = Game.received("CloseRoom").size();
        // Cancelling the waiting room closes the room and leaves b in EndNone.
        b.onActivityResult(PluginPlayGames.RC_WAITING_ROOM, Activity.RESULT_CANCELED, null);
        Game.await("CloseRoom", closed + 1);
        assertEquals(PluginPlayGames.PlayGameState.EndNone, b.mGameState);
    }

    @Test
    public void roomThatFillsAfterDisConnectIsLeft() throws Exception {
        a.ReceiveMessageProcess(command("StartQuickGame"));
        Game.await("ShowWaitRoom");
        // a disconnects while its room is still waiting for a peer.
        a.ReceiveMessageProcess(command("DisConnect"));
        b.ReceiveMessageProcess(command("StartQuickGame"));
        Game.await("InitPlayer");
        // The player removed is not b, so a is dropped from the room it left, and its participant
        // list is cleared.
        assertTrue(!Game.await("RemovePlayer").getString("PID").equals(b.mMyId));
        assertNull(a.mParticipants);
    }

    @Test
    public void friendsGameInvitesAndTheInvitationJoins() throws Exception {
        a.ReceiveMessageProcess(command("StartFriendsGame"));
        // StartFriendsGame opens the player picker, and b's player id is its only candidate.
        ShadowActivity.IntentForResult select = shadowOf(activityA).getNextStartedActivityForResult();
        ArrayList<String> players = select.intent.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);
        assertEquals(List.of(b.mHelper.getApiClient().getPlayerId()), players);

        // Returning the same list invites b, who gets an InvitationReceived naming ann.
        Intent chosen = new Intent().putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, players);
        a.onActivityResult(PluginPlayGames.RC_SELECT_PLAYERS, Activity.RESULT_OK, chosen);
        JSONObject invited = Game.await("InvitationReceived");
        assertEquals("ann", invited.getString("InvitationAlias"));
        b.ReceiveMessageProcess(command("StartInvitationGame"));
        // The first invitation shown in b's inbox is kept so it can be tried after it has been
        // cleared.
        Invitation first = shadowOf(activityB).getNextStartedActivityForResult().intent.<Invitation>getParcelableArrayListExtra("invitations").get(0);
        b.clearInvite(invited.getString("InvitationId"));
        assertEquals(invited.getString("InvitationId"), Game.await("InvitationRemoved").getString("InvitationId"));
        // The declined invitation no longer joins: the session ends with no waiting room.
        b.onActivityResult(PluginPlayGames.RC_INVITATION_INBOX, Activity.RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_INVITATION, first));
        Game.until(() -> b.mGameState == PluginPlayGames.PlayGameState.EndDisconnect);

        // A second invitation; the inbox must now list only this one, because the cleared one is
        // gone.
        a.onActivityResult(PluginPlayGames.RC_SELECT_PLAYERS, Activity.RESULT_OK, chosen);
        Game.await("InvitationReceived", 2);
        b.ReceiveMessageProcess(command("StartInvitationGame"));
        ShadowActivity.IntentForResult inbox = shadowOf(activityB).getNextStartedActivityForResult();
        assertEquals(PluginPlayGames.RC_INVITATION_INBOX, inbox.requestCode);
        ArrayList<Invitation> pending = inbox.intent.getParcelableArrayListExtra("invitations");
        assertEquals(1, pending.size());
        b.onActivityResult(PluginPlayGames.RC_INVITATION_INBOX, Activity.RESULT_OK,
                new Intent().putExtra(Multiplayer.EXTRA_INVITATION, pending.get(0)));
        // Accepting it puts both plugins in the same room.
        Game.await("InitPlayer", 2);
        assertNotNull(a.mRoomId);
        assertEquals(a.mRoomId, b.mRoomId);
    }

    @Test
    public void displayNamesAndWhoSendDataReaches() throws Exception {
        matchQuickGame();
        a.ReceiveMessageProcess(new JSONObject(command("GetDisplayName")).put("ID", b.mMyId).toString());
        assertEquals("bob", Game.await("Displayname").getString("Name"));
        // An id with no participant gives a fallback name starting "One Line King".
        a.ReceiveMessageProcess(new JSONObject(command("GetDisplayName")).put("ID", "nobody").toString());
        assertTrue(Game.await("Displayname", 2).getString("Name").startsWith("One Line King"));

        String stage = new JSONObject().put("CallFunctionKey", "RecvStageAlive")
                .put("Param", new JSONObject().put("SendUserID", a.mMyId)).toString();
        // b's state as a sees it; each of the sends below changes one condition at a time.
        PluginPlayGames.ParticipantState peer = a.mParticipantsState.get(b.mMyId);
        // ~bitone masks b out, so nothing is addressed to b.
        a.sendData(~peer.bitone, stage);
        // dosend false blocks the send to b even with mask -1.
        peer.dosend = false;
        a.sendData(-1, stage);
        peer.dosend = true;
        // headway Dead blocks it as well.
        peer.headway = PluginPlayGames.ParticipantsEnum.Dead.getValue();
        a.sendData(-1, stage);
        peer.headway = PluginPlayGames.ParticipantsEnum.Match.getValue();
        // Restored to Match and addressed by b's bitone, this send is the one expected to arrive;
        // the settle then shows the earlier three never do, which leaves a single RecvStageAlive.
        a.sendData(peer.bitone, stage);
        Game.await("RecvStageAlive");
        Game.settle(100);
        assertEquals(1, Game.received("RecvStageAlive").size());

        a.sendData(-1, new JSONObject(stage).put("CallFunctionKey", "RecvStageActive").toString());
        List<String> sends = new ArrayList<>();
        // The RoomServer log holds one entry per send that went out; judged by the first word of
        // each entry, the Alive stage went reliable and the Active stage unreliable.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("RoomServer")) sends.add(l.msg.split(" ")[0]);
        assertEquals(List.of("reliable", "unreliable"), sends);
    }
}
