// Stand-in for Play Games (a sign-in service and game server, not rebuilt here): the in-process room
// server. Signed-in clients of one process that create auto-match rooms with the same variant are
// matched into one room; a room created with invitees invites them. Once a room is full, each
// member is told that its peers are connected, and messages pass between its members.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RealTimeMultiplayer {
    public static final int STATUS_SEND_FAILED = 7001;

    public interface ReliableMessageSentCallback {
        void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
    }

    private static final Map<String, Room> sRooms = new LinkedHashMap<>();
    private static int sNextId = 0;

    private static synchronized String nextId(String prefix) {
        return prefix + (++sNextId);
    }

    public void create(GamesClient client, RoomConfig config) {
        client.checkSignedIn();
        Room room = null;
        Participant me;
        synchronized (RealTimeMultiplayer.class) {
            if (config.autoMatchCriteria != null) {
                for (Room r : sRooms.values()) {
                    if (r.autoMatch && r.variant == config.variant && open(r, client)) {
                        room = r;
                        break;
                    }
                }
            }
            if (room == null) {
                int autoMatch = config.autoMatchCriteria == null ? 0 : config.autoMatchCriteria.getInt(RoomConfig.MAX_AUTOMATCH);
                room = new Room(nextId("room"), config.variant, autoMatch > 0, 1 + autoMatch + config.invitees.size());
                sRooms.put(room.getRoomId(), room);
            }
            me = enter(room, client, config);
        }
        Room created = room;
        GamesClient.post(() -> config.roomUpdateListener.onRoomCreated(GamesStatusCodes.STATUS_OK, created));
        for (String invitee : config.invitees) {
            Invitations.send(client.getContext(), new Invitation(nextId("invitation"), me, room.getRoomId()), invitee);
        }
        arrived(room, me);
    }

    public void join(GamesClient client, RoomConfig config) {
        client.checkSignedIn();
        Invitation inv = Invitations.remove(client, config.invitationId, false);
        Room room;
        Participant me;
        synchronized (RealTimeMultiplayer.class) {
            room = inv == null ? null : sRooms.get(inv.getRoomId());
            if (room == null || room.getParticipants().size() >= room.capacity) {
                GamesClient.post(() -> config.roomUpdateListener.onJoinedRoom(STATUS_SEND_FAILED, null));
                return;
            }
            me = enter(room, client, config);
        }
        Room joined = room;
        GamesClient.post(() -> config.roomUpdateListener.onJoinedRoom(GamesStatusCodes.STATUS_OK, joined));
        arrived(room, me);
    }

    public void leave(GamesClient client, RoomUpdateListener listener, String roomId) {
        Room room;
        synchronized (RealTimeMultiplayer.class) {
            room = sRooms.get(roomId);
        }
        Participant me = room == null ? null : room.find(client);
        if (me != null && me.getStatus() == Participant.STATUS_JOINED) {
            me.setStatus(Participant.STATUS_LEFT);
            boolean anyJoined = false;
            for (Participant p : room.getParticipants()) {
                if (p.getStatus() != Participant.STATUS_JOINED) continue;
                anyJoined = true;
                RoomStatusUpdateListener s = room.config(p).roomStatusUpdateListener;
                GamesClient.post(() -> {
                    s.onPeerLeft(room, Collections.singletonList(me.getParticipantId()));
                    s.onP2PDisconnected(me.getParticipantId());
                });
            }
            if (!anyJoined) {
                synchronized (RealTimeMultiplayer.class) {
                    sRooms.remove(roomId);
                }
            }
        }
        GamesClient.post(() -> listener.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId));
    }

    /** Extras: the room's id and how many participants start the game. */
    public Intent getWaitingRoomIntent(GamesClient client, Room room, int minParticipantsToStart) {
        client.checkSignedIn();
        return new Intent(Games.ACTION_PREFIX + "SHOW_REAL_TIME_WAITING_ROOM")
                .putExtra("roomId", room.getRoomId())
                .putExtra("minParticipantsToStart", minParticipantsToStart);
    }

    /** Extras: the other signed-in players, under Games.EXTRA_PLAYER_IDS, and how many to pick. */
    public Intent getSelectOpponentsIntent(GamesClient client, int minPlayers, int maxPlayers) {
        client.checkSignedIn();
        ArrayList<String> players = new ArrayList<>();
        for (GamesClient c : GamesClient.connectedClients(client.getContext())) {
            if (c != client && !c.getPlayerId().equals(client.getPlayerId())) players.add(c.getPlayerId());
        }
        return new Intent(Games.ACTION_PREFIX + "SHOW_SELECT_OPPONENTS")
                .putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, players)
                .putExtra("minPlayers", minPlayers)
                .putExtra("maxPlayers", maxPlayers);
    }

    public int sendReliableMessage(GamesClient client, ReliableMessageSentCallback callback, byte[] messageData,
                                   String roomId, String recipientParticipantId) {
        int token = deliver(client, messageData, roomId, recipientParticipantId, "reliable");
        if (callback != null) {
            int status = token < 0 ? STATUS_SEND_FAILED : GamesStatusCodes.STATUS_OK;
            // Play Games reports a reliable send only once the recipient acknowledges it or the
            // send fails; this stub reports it as soon as the message is queued for the main
            // thread.
            GamesClient.post(() -> callback.onRealTimeMessageSent(status, token, recipientParticipantId));
        }
        return token;
    }

    /**
     * Play Games may lose unreliable messages or deliver them out of order; this stub delivers
     * each one whose recipient is still joined, in the order it was sent.
     */
    public int sendUnreliableMessage(GamesClient client, byte[] messageData, String roomId, String recipientParticipantId) {
        return deliver(client, messageData, roomId, recipientParticipantId, "unreliable") < 0 ? STATUS_SEND_FAILED : GamesStatusCodes.STATUS_OK;
    }

    public void declineInvitation(GamesClient client, String invitationId) {
        client.checkSignedIn();
        Invitations.remove(client, invitationId, true);
    }

    /** A room that takes a newcomer by auto-match: not full, and every member still in it and signed in. */
    private static boolean open(Room room, GamesClient newcomer) {
        List<Participant> members = room.getParticipants();
        if (members.size() >= room.capacity) return false;
        List<GamesClient> connected = GamesClient.connectedClients(newcomer.getContext());
        for (Participant p : members) {
            if (p.getStatus() != Participant.STATUS_JOINED || !connected.contains(room.client(p))
                    || p.getPlayerId().equals(newcomer.getPlayerId())) return false;
        }
        return true;
    }

    private static Participant enter(Room room, GamesClient client, RoomConfig config) {
        Participant p = new Participant(nextId("participant"), client.getPlayerId(), client.getDisplayName());
        room.add(p, client, config);
        return p;
    }

    /** Tells the members of the newcomer, and once the room is full, connects them all. */
    private static void arrived(Room room, Participant newcomer) {
        List<Participant> members = room.getParticipants();
        for (Participant p : members) {
            RoomStatusUpdateListener s = room.config(p).roomStatusUpdateListener;
            if (p != newcomer) GamesClient.post(() -> s.onPeerJoined(room, Collections.singletonList(newcomer.getParticipantId())));
        }
        if (members.size() < room.capacity) return;
        for (Participant p : members) {
            RoomConfig config = room.config(p);
            List<String> peers = new ArrayList<>();
            for (Participant o : members) {
                if (o != p) peers.add(o.getParticipantId());
            }
            GamesClient.post(() -> {
                config.roomStatusUpdateListener.onPeersConnected(room, peers);
                config.roomStatusUpdateListener.onConnectedToRoom(room);
                for (String peer : peers) config.roomStatusUpdateListener.onP2PConnected(peer);
                config.roomUpdateListener.onRoomConnected(GamesStatusCodes.STATUS_OK, room);
            });
        }
    }

    /** Passes data from the client's participant to the recipient; a token, or -1 when it can't. */
    private static int deliver(GamesClient client, byte[] data, String roomId, String recipientParticipantId, String kind) {
        client.checkSignedIn();
        Room room;
        synchronized (RealTimeMultiplayer.class) {
            room = sRooms.get(roomId);
        }
        Participant sender = room == null ? null : room.find(client);
        Participant recipient = room == null ? null : room.find(recipientParticipantId);
        if (sender == null || recipient == null || recipient.getStatus() != Participant.STATUS_JOINED) return -1;
        RealTimeMessageReceivedListener l = room.config(recipient).messageReceivedListener;
        RealTimeMessage message = new RealTimeMessage(sender.getParticipantId(), data.clone());
        Log.d("RoomServer", kind + " message " + sender.getParticipantId() + " -> " + recipientParticipantId);
        GamesClient.post(() -> l.onRealTimeMessageReceived(message));
        return Integer.parseInt(nextId(""));
    }
}
