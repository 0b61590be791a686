// Stand-in for Play Games (a sign-in service and game server, not rebuilt here): the service's
// entry points. Leaderboards keep each player's best score; achievements record what is unlocked.
// Its screens are intents, started for result, that carry what they show.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class Games {
    public static final String EXTRA_PLAYER_IDS = "players";
    public static final String ACTION_PREFIX = "com.google.android.gms.games.";

    public static final Players Players = new Players();
    public static final Leaderboards Leaderboards = new Leaderboards();
    public static final Achievements Achievements = new Achievements();
    public static final Invitations Invitations = new Invitations();
    public static final RealTimeMultiplayer RealTimeMultiplayer = new RealTimeMultiplayer();

    private Games() {}

    public static final class Players {
        public String getCurrentPlayerId(GamesClient client) {
            client.checkSignedIn();
            return client.getPlayerId();
        }
    }

    public static final class Leaderboards {
        /** Board id, then player id, then that player's best score. */
        private final Map<String, Map<String, Long>> mScores = new HashMap<>();

        public synchronized void submitScore(GamesClient client, String leaderboardId, long score) {
            client.checkSignedIn();
            Map<String, Long> board = mScores.computeIfAbsent(leaderboardId, k -> new HashMap<>());
            board.merge(client.getPlayerId(), score, Math::max);
        }

        /** Extras: one entry a board, the player's best score on it. */
        public synchronized Intent getAllLeaderboardsIntent(GamesClient client) {
            client.checkSignedIn();
            Bundle best = new Bundle();
            for (Map.Entry<String, Map<String, Long>> board : mScores.entrySet()) {
                Long score = board.getValue().get(client.getPlayerId());
                if (score != null) best.putLong(board.getKey(), score);
            }
            return new Intent(ACTION_PREFIX + "SHOW_LEADERBOARDS").putExtras(best);
        }

        /** Extras: the board's id and its scores by player. */
        public synchronized Intent getLeaderboardIntent(GamesClient client, String leaderboardId) {
            client.checkSignedIn();
            Bundle scores = new Bundle();
            for (Map.Entry<String, Long> e : mScores.getOrDefault(leaderboardId, new HashMap<>()).entrySet()) {
                scores.putLong(e.getKey(), e.getValue());
            }
            return new Intent(ACTION_PREFIX + "SHOW_LEADERBOARD")
                    .putExtra("leaderboardId", leaderboardId).putExtra("scores", scores);
        }
    }

    public static final class Achievements {
        private final Map<String, ArrayList<String>> mUnlocked = new HashMap<>();

        public synchronized void unlock(GamesClient client, String achievementId) {
            client.checkSignedIn();
            ArrayList<String> unlocked = mUnlocked.computeIfAbsent(client.getPlayerId(), k -> new ArrayList<>());
            if (!unlocked.contains(achievementId)) unlocked.add(achievementId);
        }

        /** Extras: the achievements the player has unlocked. */
        public synchronized Intent getAchievementsIntent(GamesClient client) {
            client.checkSignedIn();
            return new Intent(ACTION_PREFIX + "SHOW_ACHIEVEMENTS").putStringArrayListExtra("unlocked",
                    new ArrayList<>(mUnlocked.getOrDefault(client.getPlayerId(), new ArrayList<>())));
        }
    }
}
