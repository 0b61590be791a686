package com.brirotro.pluginmgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;

/**
 * Signs the player in to Play Games for PluginPlayGames and keeps the connection. A sign-in that
 * the player started opens the service's sign-in screen when the service can resolve the failure.
 * Whether onStart signs in by itself is kept in the app's preferences, so a player who signed out
 * stays signed out until the next sign-in the player starts.
 */
public class GameHelper implements GamesClient.ConnectionCallbacks {
    /** Request code of the service's sign-in screen. */
    static final int RC_RESOLVE = 9001;

    private static final String PREFS_NAME = "GameHelper";
    private static final String KEY_SIGN_IN_ON_START = "SignInOnStart";

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    Activity mActivity;
    int mRequestedClients;
    GameHelperListener mListener = null;
    GamesClient mClient = null;
    boolean mConnecting = false;
    boolean mUserInitiatedSignIn = false;
    Invitation mInvitation = null;

    /** clientsToUse: the clients asked for; Type 1, the games client, is the one this project uses. */
    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
        mRequestedClients = clientsToUse;
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
        mClient = new GamesClient(mActivity);
    }

    public GamesClient getApiClient() {
        return mClient;
    }

    public boolean isSignedIn() {
        return mClient != null && mClient.isConnected();
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public void onStart(Activity act) {
        mActivity = act;
        if (!isSignedIn() && !mConnecting && signInOnStart())
            connect();
    }

    public void onStop() {
        disconnect();
    }

    public void disconnect() {
        mConnecting = false;
        if (mClient != null)
            mClient.disconnect();
    }

    public void beginUserInitiatedSignIn() {
        if (isSignedIn()) {
            mListener.onSignInSucceeded();
            return;
        }
        mUserInitiatedSignIn = true;
        connect();
    }

    /** Signs the player out of the service; onStart no longer signs in. */
    public void signOut() {
        if (isSignedIn())
            mClient.signOut();
        signOut2();
    }

    /** Drops the connection and the sign-in on start, without asking the service. */
    public void signOut2() {
        setSignInOnStart(false);
        disconnect();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_RESOLVE)
            return;
        if (resultCode == Activity.RESULT_OK) {
            if (!mConnecting && !isSignedIn())
                connect();
        }
        else
            mListener.onSignInFailed();
    }

    public String getInvitationId() {
        return mInvitation != null ? mInvitation.getInvitationId() : null;
    }

    public Invitation getInvitation() {
        return mInvitation;
    }

    public String GetEmail() {
        return mClient.getAccountName();
    }

    public String GetPlayerName() {
        return mClient.getDisplayName();
    }

    public String GetPlayerPic() {
        return mClient.getIconImageUrl();
    }

    void connect() {
        mConnecting = true;
        mClient.connect(this);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        mConnecting = false;
        mUserInitiatedSignIn = false;
        mInvitation = connectionHint != null ? (Invitation) connectionHint.getParcelable(Multiplayer.EXTRA_INVITATION) : null;
        setSignInOnStart(true);
        mListener.onSignInSucceeded();
    }

    @Override
    public void onConnectionFailed(Intent resolution) {
        mConnecting = false;
        boolean resolve = mUserInitiatedSignIn && resolution != null;
        mUserInitiatedSignIn = false;
        if (resolve)
            mActivity.startActivityForResult(resolution, RC_RESOLVE);
        else
            mListener.onSignInFailed();
    }

    boolean signInOnStart() {
        return mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_SIGN_IN_ON_START, true);
    }

    void setSignInOnStart(boolean value) {
        mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_SIGN_IN_ON_START, value).apply();
    }
}
