// Stand-in for Play Games (a sign-in service and game server, not rebuilt here): a room of the
// in-process room server, with its members' clients and configs.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Play Games declares Room as an interface. This stub makes it a final class that also keeps each
 * participant's GamesClient and RoomConfig for the in-process room server.
 */
public final class Room {
    private final String mRoomId;
    final int variant;
    final boolean autoMatch;
    /** How many participants make the room full; then its members connect. */
    final int capacity;
    private final Map<Participant, GamesClient> clients = new LinkedHashMap<>();
    private final Map<Participant, RoomConfig> configs = new LinkedHashMap<>();

    Room(String roomId, int variant, boolean autoMatch, int capacity) {
        mRoomId = roomId;
        this.variant = variant;
        this.autoMatch = autoMatch;
        this.capacity = capacity;
    }

    public String getRoomId() {
        return mRoomId;
    }

    synchronized void add(Participant p, GamesClient client, RoomConfig config) {
        clients.put(p, client);
        configs.put(p, config);
    }

    synchronized GamesClient client(Participant p) {
        return clients.get(p);
    }

    synchronized RoomConfig config(Participant p) {
        return configs.get(p);
    }

    public synchronized ArrayList<Participant> getParticipants() {
        return new ArrayList<>(clients.keySet());
    }

    public synchronized String getParticipantId(String playerId) {
        for (Participant p : clients.keySet()) {
            if (p.getPlayerId().equals(playerId)) return p.getParticipantId();
        }
        return null;
    }

    synchronized Participant find(GamesClient client) {
        for (Map.Entry<Participant, GamesClient> e : clients.entrySet()) {
            if (e.getValue() == client) return e.getKey();
        }
        return null;
    }

    synchronized Participant find(String participantId) {
        for (Participant p : clients.keySet()) {
            if (p.getParticipantId().equals(participantId)) return p;
        }
        return null;
    }
}
