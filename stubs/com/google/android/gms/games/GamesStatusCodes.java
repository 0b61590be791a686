// Stand-in for Play Games (a sign-in service and game server, not rebuilt here): status codes.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
}
