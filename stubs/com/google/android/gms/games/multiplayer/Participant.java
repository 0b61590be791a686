// Stand-in for Play Games (a sign-in service and game server, not rebuilt here): a player in a room.
package com.google.android.gms.games.multiplayer;

public class Participant {
    public static final int STATUS_JOINED = 2;
    public static final int STATUS_LEFT = 4;
    public static final int STATUS_UNRESPONSIVE = 6;

    private final String mParticipantId;
    private final String mPlayerId;
    private final String mDisplayName;
    private volatile int mStatus = STATUS_JOINED;

    public Participant(String participantId, String playerId, String displayName) {
        mParticipantId = participantId;
        mPlayerId = playerId;
        mDisplayName = displayName;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Play Games exposes no public way to set a participant's status; this room server uses this
     * setter to mark a member that leaves.
     */
    public void setStatus(int status) {
        mStatus = status;
    }
}
