/*
 * Tests drive PluginFlurry and read, in order, the lines its replacement agent logs under tag
 * FlurryAgent. setUp launches the activity and sends init with key KEY1 before each test, so every
 * test's log starts with "init key=KEY1". Session lines come from the lifecycle of a second
 * activity. The other tests check how each command is recorded, and that nothing is logged while
 * debug mode is off.
 */
package com.brirotro.pluginmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrilio.oneline_gg.AppActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The Flurry replacement logs each call it keeps or records (tag FlurryAgent) while logging is on. */
@RunWith(RobolectricTestRunner.class)
public class PluginFlurryTest {
    AppActivity activity;

    @Before
    public void setUp() {
        activity = Game.launch();
        // Sent through Game.send, so init has run before each test begins.
        Game.send("{\"PluginName\":\"PluginFlurry\",\"CallFunction\":\"init\",\"Param\":{\"Key\":\"KEY1\"}}");
    }

    static List<String> agentLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("FlurryAgent")) lines.add(l.msg);
        return lines;
    }

    static void call(String function, String param) {
        Game.send(Game.command("PluginFlurry", function, param));
    }

    @Test
    public void initAndSessions() throws Exception {
        // The game hears that init finished.
        Game.await("FlurryInitAfter");
        assertEquals(List.of("init key=KEY1"), agentLog());
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        app.pause();
        // Pausing the second activity logs a session start with the key, then a session end.
        assertEquals(List.of("init key=KEY1", "session start key=KEY1", "session end"), agentLog());
        app.resume();
        app.pause().stop().destroy();
        // The resume and the teardown that follows add two more lines, for five in all.
        assertEquals(5, agentLog().size());
    }

    @Test
    public void commandsReachTheAgent() {
        call("setUserId", "{\"UserID\":\"u7\"}");
        call("setGender", "{\"gender\":1}");
        // Gender 2 is recorded as 0.
        call("setGender", "{\"gender\":2}");
        call("setAge", "{\"age\":12}");
        call("setVersionName", "{\"versionName\":\"2.0\"}");
        call("logPageView", "{}");
        call("setReportLocation", "{\"reportLocation\":false}");
        call("logTimedEventBegin", "{\"eventID\":\"stage\"}");
        call("logTimedEventEnd", "{\"eventID\":\"stage\"}");
        call("logTimedEventBeginWithParams", "{\"Param1\":\"boss\",\"Param2\":{\"level\":\"3\"}}");
        call("logTimedEventBeginWithParams", "{\"Param1\":\"plain\"}");
        call("logError", "{\"errorID\":\"E1\",\"message\":\"boom\"}");
        call("setCaptureUncaughtException", "{\"isEnabled\":false}");
        call("setSessionContinueMillis", "{\"millis\":30000}");
        call("logEvent", "{\"Key\":\"clear\"}");
        List<String> log = agentLog();
        assertEquals(List.of("init key=KEY1", "userId=u7", "gender=1", "gender=0", "age=12", "versionName=2.0", "page view",
                "reportLocation=false", "timed event stage"), log.subList(0, 9));
        // The elapsed time varies from run to run, so only its shape is checked.
        assertTrue(log.get(9).matches("timed event end stage after \\d+ ms"));
        // With Param2 the event is logged with its map, as {level=3}; without it, only the event
        // name is logged.
        assertEquals(List.of("timed event boss {level=3}", "timed event plain", "error E1: boom",
                "captureUncaughtExceptions=false", "continueSessionMillis=30000", "event clear"), log.subList(10, 16));

        call("setDebugMode", "{\"DebugMode\":false}");
        call("logEvent", "{\"Key\":\"quiet\"}");
        // With debug mode off, the event is not logged, so the count stays at 16.
        assertEquals(16, agentLog().size());
        call("setDebugMode", "{\"DebugMode\":true}");
        call("logEvent", "{\"Key\":\"loud\"}");
        // With debug mode back on, the event is logged again, at DEBUG level, as the 17th line.
        assertEquals(ShadowLog.getLogsForTag("FlurryAgent").get(16).type, android.util.Log.DEBUG);
        assertEquals("event loud", agentLog().get(16));
    }

    @Test
    public void commandWithoutParamRecordsNothing() {
        Game.send("{\"PluginName\":\"PluginFlurry\",\"CallFunction\":\"logEvent\"}");
        Game.send("{\"PluginName\":\"PluginFlurry\",\"CallFunction\":\"logTimedEventBeginWithParams\"}");
        // Commands without a Param record nothing beyond init.
        assertEquals(List.of("init key=KEY1"), agentLog());
        assertEquals("Flurry replacement 1.0", PluginManager.ReceiveMessageProcessString(
                "{\"PluginName\":\"PluginFlurry\",\"CallFunction\":\"getSDKVersion\"}"));
    }
}
