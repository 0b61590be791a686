// Stand-in for Play Games (a sign-in service and game server, not rebuilt here).
package com.google.android.gms.games.multiplayer.realtime;

public interface RealTimeMessageReceivedListener {
    void onRealTimeMessageReceived(RealTimeMessage message);
}
