/*
 * Robolectric checks of how PluginManager routes JSON messages to plugins kept in its static
 * sListeners map; each message names a PluginName and a CallFunction. Every case starts from
 * Game.launch(). An "init" message builds and registers the named plugin once, and later messages
 * for that name reach the same instance. Value calls return the plugin's answer, or false, 0 and
 * "" when the message can't be routed. Activity and permission results go to the listeners in turn
 * until one claims them, and runOnGLThread hands work to the thread named "GLThread".
 */
package com.brirotro.pluginmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evrilio.oneline_gg.AppActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    static final String INIT = "{\"PluginName\":\"RecordingPlugin\",\"CallFunction\":\"init\"}";

    @Test
    public void initCreatesThePluginOnceAndOtherMessagesGoToIt() {
        Game.launch();
        // Sent before any init, so no RecordingPlugin exists yet and the message is expected to be
        // lost.
        Game.send("{\"PluginName\":\"RecordingPlugin\",\"CallFunction\":\"before\"}");
        Game.send(INIT);
        RecordingPlugin plugin = (RecordingPlugin) PluginManager.sListeners.get("RecordingPlugin");
        // A second init for the same name must not replace the instance or call init again: the
        // recorded list holds "init" once and never the INIT text itself.
        Game.send(INIT);
        String call = "{\"PluginName\":\"RecordingPlugin\",\"CallFunction\":\"after\"}";
        Game.send(call);
        assertSame(plugin, PluginManager.sListeners.get("RecordingPlugin"));
        assertEquals(Arrays.asList("init", call), plugin.calls);

        // An init that names a plugin the manager can't find leaves no entry for that name.
        Game.send("{\"PluginName\":\"NoSuchPlugin\",\"CallFunction\":\"init\"}");
        assertFalse(PluginManager.sListeners.containsKey("NoSuchPlugin"));
    }

    @Test
    public void valueCallsGiveThePluginsAnswerOrDefaults() {
        Game.launch();
        Game.send(INIT);
        String call = "{\"PluginName\":\"RecordingPlugin\",\"CallFunction\":\"x\"}";
        assertTrue(PluginManager.ReceiveMessageProcessBool(call));
        assertEquals(7, PluginManager.ReceiveMessageProcessInt(call));
        assertEquals("string", PluginManager.ReceiveMessageProcessString(call));
        // getSDKVersion goes to the plugin's getSDKVersion, so the answer is "sdk-1" rather than
        // the "string" that every other string call returns.
        assertEquals("sdk-1", PluginManager.ReceiveMessageProcessString(
                "{\"PluginName\":\"RecordingPlugin\",\"CallFunction\":\"getSDKVersion\"}"));

        // Malformed JSON and an unknown plugin both fall back to the defaults.
        for (String bad : new String[]{"{not json", "{\"PluginName\":\"Unknown\",\"CallFunction\":\"x\"}"}) {
            assertFalse(PluginManager.ReceiveMessageProcessBool(bad));
            assertEquals(0, PluginManager.ReceiveMessageProcessInt(bad));
            assertEquals("", PluginManager.ReceiveMessageProcessString(bad));
        }
    }

    @Test
    public void resultsStopAtTheFirstPluginThatClaimsThem() {
        Game.launch();
        // Emptied so that A and B are the only listeners.
        PluginManager.sListeners.clear();
        RecordingPlugin a = new RecordingPlugin(), b = new RecordingPlugin();
        PluginManager.addListener("A", a);
        PluginManager.addListener("B", b);
        // Neither claims, so each is called once, two calls in all, and the call returns true.
        assertTrue(PluginManager.onActivityResult(1, 0, null));
        assertEquals(2, a.calls.size() + b.calls.size());

        a.claim = b.claim = true;
        // Once a listener claims the result, the call returns false and no later listener is
        // asked.
        assertFalse(PluginManager.onActivityResult(2, 0, null));
        assertFalse(PluginManager.onRequestPermissionsResult(3, new String[0], new int[0]));
        // Which of A and B sees request 2 depends on the map's order, so the counts are summed:
        // the two calls for request 1, one for request 2 and one permission call make 4.
        assertEquals(Collections.frequency(a.calls, "onActivityResult 2") + Collections.frequency(b.calls, "onActivityResult 2"), 1);
        assertEquals(4, a.calls.size() + b.calls.size());
    }

    @Test
    public void runOnGLThreadRunsOnTheGlThread() throws Exception {
        Game.launch();
        CompletableFuture<String> thread = new CompletableFuture<>();
        PluginManager.runOnGLThread(() -> thread.complete(Thread.currentThread().getName()));
        // Waits at most five seconds for the task to report the name of its thread.
        assertEquals("GLThread", thread.get(5, TimeUnit.SECONDS));
    }
}
