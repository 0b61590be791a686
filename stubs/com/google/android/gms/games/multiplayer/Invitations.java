// Stand-in for Play Games (a sign-in service and game server, not rebuilt here): invitations. An
// invitation goes to the invitee's registered listener; one that finds the invitee not connected
// is handed over when the invitee next connects.
package com.google.android.gms.games.multiplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class Invitations {
    private static final Map<String, Invitation> sPending = new LinkedHashMap<>();
    private static final Map<String, String> sInvitee = new LinkedHashMap<>();
    private static final Map<String, Invitation> sToHandOver = new LinkedHashMap<>();
    private static final Map<GamesClient, OnInvitationReceivedListener> sListeners = new WeakHashMap<>();

    public void registerInvitationListener(GamesClient client, OnInvitationReceivedListener listener) {
        client.checkSignedIn();
        synchronized (Invitations.class) {
            sListeners.put(client, listener);
        }
    }

    /** Extras: the player's pending invitations, under "invitations". */
    public Intent getInvitationInboxIntent(GamesClient client) {
        client.checkSignedIn();
        ArrayList<Invitation> mine = new ArrayList<>();
        synchronized (Invitations.class) {
            for (Invitation inv : sPending.values()) {
                if (client.getPlayerId().equals(sInvitee.get(inv.getInvitationId()))) mine.add(inv);
            }
        }
        return new Intent(Games.ACTION_PREFIX + "SHOW_INVITATIONS").putParcelableArrayListExtra("invitations", mine);
    }

    public static synchronized Invitation find(String invitationId) {
        return sPending.get(invitationId);
    }

    /** Sends inv to the invitee's connected clients in the process of context. */
    public static synchronized void send(Context context, Invitation inv, String inviteePlayerId) {
        sPending.put(inv.getInvitationId(), inv);
        sInvitee.put(inv.getInvitationId(), inviteePlayerId);
        boolean delivered = false;
        for (GamesClient c : GamesClient.connectedClients(context)) {
            OnInvitationReceivedListener l = sListeners.get(c);
            if (l != null && inviteePlayerId.equals(c.getPlayerId())) {
                GamesClient.post(() -> l.onInvitationReceived(inv));
                delivered = true;
            }
        }
        if (!delivered) sToHandOver.put(inviteePlayerId, inv);
    }

    /** Removes an invitation, accepted or declined; a decline tells the invitee's listener. */
    public static synchronized Invitation remove(GamesClient client, String invitationId, boolean declined) {
        Invitation inv = sPending.remove(invitationId);
        sInvitee.remove(invitationId);
        sToHandOver.values().remove(inv);
        OnInvitationReceivedListener l = sListeners.get(client);
        if (inv != null && declined && l != null) GamesClient.post(() -> l.onInvitationRemoved(invitationId));
        return inv;
    }

    /** The connection hint for a client that connects: an invitation waiting for its player. */
    public static synchronized Bundle takeHandedOver(GamesClient client) {
        Invitation inv = sToHandOver.remove(client.getPlayerId());
        if (inv == null) return null;
        Bundle hint = new Bundle();
        hint.putParcelable(Multiplayer.EXTRA_INVITATION, inv);
        return hint;
    }
}
