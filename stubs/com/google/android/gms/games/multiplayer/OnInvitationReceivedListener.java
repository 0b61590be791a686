// Stand-in for Play Games (a sign-in service and game server, not rebuilt here): invitation events.
package com.google.android.gms.games.multiplayer;

public interface OnInvitationReceivedListener {
    void onInvitationReceived(Invitation invitation);

    void onInvitationRemoved(String invitationId);
}
