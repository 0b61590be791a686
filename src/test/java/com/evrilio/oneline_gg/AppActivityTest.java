/*
 * Checks AppActivity itself. Launching registers PluginPlayGames with the manager, and a listener
 * added by hand receives each lifecycle step and forwarded result in order. Back is handled
 * without finishing the activity, and the static helpers report memory, version, language and
 * keyboard state and open a URL.
 */
package com.evrilio.oneline_gg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.brirotro.pluginmgr.Game;
import com.brirotro.pluginmgr.PluginManager;
import com.brirotro.pluginmgr.RecordingPlugin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void startRegistersPlayGamesAndForwardsLifecycleAndResults() {
        Game.launch();
        assertEquals("8487000", PluginManager.ReceiveMessageProcessString(
                "{\"PluginName\":\"PluginPlayGames\",\"CallFunction\":\"getSDKVersion\"}"));

        PluginManager.removeListener("PluginPlayGames", null);
        RecordingPlugin plugin = new RecordingPlugin();
        plugin.claim = true;
        PluginManager.addListener("RecordingPlugin", plugin);
        // setup runs create, start and resume, which reach the plugin as onStart and onResume; no
        // init is recorded, because the plugin was added with addListener.
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        Game.idle();
        // The new activity registers PluginPlayGames again while starting, so it is removed again
        // and the recorded results depend only on the claiming RecordingPlugin.
        PluginManager.removeListener("PluginPlayGames", null);
        app.get().onActivityResult(5, 0, null);
        app.get().onRequestPermissionsResult(6, new String[0], new int[0]);
        app.pause().stop().destroy();
        assertEquals(Arrays.asList("onStart", "onResume", "onActivityResult 5", "onRequestPermissionsResult 6",
                "onPause", "onStop", "onDestroy"), plugin.calls);
    }

    @Test
    public void backGoesToTheGlViewAndDoesNotFinish() {
        AppActivity activity = Game.launch();
        // The back key goes to the GL view, and onKeyDown returns false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void helpers() throws Exception {
        AppActivity activity = Game.launch();
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
            // The expected value is the MemTotal line of /proc/meminfo in kB times 1024, so
            // 16318540 kB gives 16710184960 bytes; the check needs a host that has that file.
            assertEquals(Long.parseLong(r.readLine().split("\\s+")[1]) * 1024, AppActivity.getTotalMemory());
        }
        assertEquals("1.0", AppActivity.getVersion());
        assertEquals("en", AppActivity.getLanguage());
        assertFalse(AppActivity.isShowKeyboard());

        // The method is static, yet the intent is started from the launched activity, which is
        // where the check finds it.
        AppActivity.showWebBrowser("https://example.com/page");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/page", started.getDataString());
    }
}
