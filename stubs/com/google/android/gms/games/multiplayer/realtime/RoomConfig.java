// Stand-in for Play Games (a sign-in service and game server, not rebuilt here): what a room is
// created or joined with.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Its settings sit in package-private fields that are read directly within the package. Play
 * Games' RoomConfig instead exposes them through getters such as getVariant and
 * getInvitedPlayerIds.
 */
public final class RoomConfig {
    static final String MIN_AUTOMATCH = "min_automatch_players";
    static final String MAX_AUTOMATCH = "max_automatch_players";
    static final String EXCLUSIVE_BIT_MASK = "exclusive_bit_mask";

    final RoomUpdateListener roomUpdateListener;
    final RoomStatusUpdateListener roomStatusUpdateListener;
    final RealTimeMessageReceivedListener messageReceivedListener;
    final Bundle autoMatchCriteria;
    final ArrayList<String> invitees;
    final String invitationId;
    final int variant;

    private RoomConfig(Builder b) {
        roomUpdateListener = b.roomUpdateListener;
        roomStatusUpdateListener = b.roomStatusUpdateListener;
        messageReceivedListener = b.messageReceivedListener;
        autoMatchCriteria = b.autoMatchCriteria;
        invitees = b.invitees;
        invitationId = b.invitationId;
        variant = b.variant;
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(listener);
    }

    public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt(MIN_AUTOMATCH, minAutoMatchPlayers);
        criteria.putInt(MAX_AUTOMATCH, maxAutoMatchPlayers);
        criteria.putLong(EXCLUSIVE_BIT_MASK, exclusiveBitMask);
        return criteria;
    }

    public static final class Builder {
        private final RoomUpdateListener roomUpdateListener;
        private RoomStatusUpdateListener roomStatusUpdateListener;
        private RealTimeMessageReceivedListener messageReceivedListener;
        private Bundle autoMatchCriteria;
        private final ArrayList<String> invitees = new ArrayList<>();
        private String invitationId;
        private int variant = -1;

        private Builder(RoomUpdateListener listener) {
            roomUpdateListener = listener;
        }

        public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener listener) {
            roomStatusUpdateListener = listener;
            return this;
        }

        public Builder setMessageReceivedListener(RealTimeMessageReceivedListener listener) {
            messageReceivedListener = listener;
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle criteria) {
            autoMatchCriteria = criteria;
            return this;
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            invitees.addAll(playerIds);
            return this;
        }

        public Builder setInvitationIdToAccept(String id) {
            invitationId = id;
            return this;
        }

        public Builder setVariant(int variant) {
            // This stub accepts any variant. Play Games rejects one that is neither -1 (any
            // variant) nor positive.
            this.variant = variant;
            return this;
        }

        public RoomConfig build() {
            return new RoomConfig(this);
        }
    }
}
