package com.brirotro.pluginmgr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evrilio.oneline_gg.AppActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import nativegame.ShadowPluginManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Test helper: plays the native game, and reads what it received. */
public class Game {
    /** Launches AppActivity on a plugin manager with no plugins left from an earlier test. */
    public static ActivityController<AppActivity> start() {
        PluginManager.sListeners.clear();
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        idle();
        return app;
    }

    public static AppActivity launch() {
        return start().get();
    }

    /** A message from the game to a plugin; param, when not null, is the JSON of its Param. */
    public static String command(String plugin, String function, String param) {
        return "{\"PluginName\":\"" + plugin + "\",\"CallFunction\":\"" + function + "\""
                + (param == null ? "" : ",\"Param\":" + param) + "}";
    }

    public static void send(String json) {
        PluginManager.ReceiveMessageProcess(json);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every message the game received, oldest first. */
    public static List<JSONObject> received() {
        List<JSONObject> result = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowPluginManager.TAG)) {
            try {
                result.add(new JSONObject(item.msg));
            } catch (JSONException e) {
                throw new AssertionError(item.msg, e);
            }
        }
        return result;
    }

    /** The messages with this CallFunctionKey. */
    public static List<JSONObject> received(String key) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject json : received()) {
            if (key.equals(json.optString("CallFunctionKey"))) result.add(json);
        }
        return result;
    }

    /** Runs the main looper, with what other threads post to it, until the game has received the
     * count-th message with this key (at most 10 s), and returns it. */
    public static JSONObject await(String key, int count) throws InterruptedException {
        until(() -> received(key).size() >= count);
        return received(key).get(count - 1);
    }

    /** Runs the main looper and the plugins' threads until the condition holds (at most 10 s). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("waited 10 s; the game received " + received(), condition.getAsBoolean());
    }

    public static JSONObject await(String key) throws InterruptedException {
        return await(key, 1);
    }

    /** Runs the main looper and other threads for a while, for checks that nothing came. */
    public static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }
}
