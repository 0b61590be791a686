// Stand-in for Play Games (a sign-in service and game server, not rebuilt here): a message from a
// participant of the room.
package com.google.android.gms.games.multiplayer.realtime;

public final class RealTimeMessage {
    private final String mSenderParticipantId;
    private final byte[] mMessageData;

    RealTimeMessage(String senderParticipantId, byte[] messageData) {
        mSenderParticipantId = senderParticipantId;
        mMessageData = messageData;
    }

    public String getSenderParticipantId() {
        return mSenderParticipantId;
    }

    public byte[] getMessageData() {
        return mMessageData;
    }
}
