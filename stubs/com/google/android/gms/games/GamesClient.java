// Stand-in for Play Games (a sign-in service and game server, not rebuilt here): the connection to
// the service. Connecting signs in the first Google account on the device that no other connected
// client of this process holds; the player's id and names come from that account.
package com.google.android.gms.games;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.multiplayer.Invitations;

import java.util.ArrayList;
import java.util.List;

public class GamesClient {
    public static final String ACCOUNT_TYPE = "com.google";

    public interface ConnectionCallbacks {
        /** connectionHint carries an invitation handed over on connecting, if any. */
        void onConnected(Bundle connectionHint);

        /** resolution is the screen that can resolve the failure (the account chooser). */
        void onConnectionFailed(Intent resolution);
    }

    private static final List<GamesClient> sConnected = new ArrayList<>();

    private final Context mContext;
    private Account mAccount;
    /** Counts connect and disconnect calls: a connect answers only if no later call came. */
    private int mAttempt;

    public GamesClient(Context context) {
        mContext = context;
    }

    /** Runs r on the main thread's next turn, as the service's answers arrive. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** The connected clients of the process that context belongs to. */
    public static synchronized List<GamesClient> connectedClients(Context context) {
        List<GamesClient> result = new ArrayList<>();
        for (GamesClient c : sConnected) {
            if (c.mContext.getApplicationContext() == context.getApplicationContext()) result.add(c);
        }
        return result;
    }

    public void connect(ConnectionCallbacks callbacks) {
        int attempt = ++mAttempt;
        post(() -> {
            if (attempt != mAttempt) return;
            if (!isConnected()) {
                Account free = null;
                for (Account a : AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE)) {
                    boolean held = false;
                    for (GamesClient c : connectedClients(mContext)) held |= a.equals(c.mAccount);
                    if (!held) {
                        free = a;
                        break;
                    }
                }
                if (free == null) {
                    callbacks.onConnectionFailed(AccountManager.newChooseAccountIntent(
                            null, null, new String[]{ACCOUNT_TYPE}, null, null, null, null));
                    return;
                }
                synchronized (GamesClient.class) {
                    mAccount = free;
                    sConnected.add(this);
                }
            }
            callbacks.onConnected(Invitations.takeHandedOver(this));
        });
    }

    public boolean isConnected() {
        synchronized (GamesClient.class) {
            return sConnected.contains(this);
        }
    }

    /** Throws as the service does when a call needs a signed-in player. */
    public void checkSignedIn() {
        if (!isConnected()) throw new SecurityException("Not signed in. Connect the client first.");
    }

    public void disconnect() {
        mAttempt++;
        synchronized (GamesClient.class) {
            sConnected.remove(this);
        }
    }

    /** Signs the player out of the service; the connection ends. */
    public void signOut() {
        disconnect();
    }

    public Context getContext() {
        return mContext;
    }

    public String getAccountName() {
        return mAccount == null ? null : mAccount.name;
    }

    public String getPlayerId() {
        return mAccount == null ? null : "player:" + mAccount.name;
    }

    public String getDisplayName() {
        return mAccount == null ? null : mAccount.name.split("@")[0];
    }

    /** The stand-in service holds no player images. */
    public String getIconImageUrl() {
        return null;
    }
}
