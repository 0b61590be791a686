// Stand-in for Play Games (a sign-in service and game server, not rebuilt here): multiplayer extras.
package com.google.android.gms.games.multiplayer;

public final class Multiplayer {
    public static final String EXTRA_INVITATION = "invitation";
}
