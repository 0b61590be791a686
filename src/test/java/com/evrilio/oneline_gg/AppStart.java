package com.evrilio.oneline_gg;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.brirotro.pluginmgr.PluginManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import ntp.NtpResponder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test (surefire runs it only when named): plays the host and the game. It
 * launches AppActivity, hands each line of the file named by the system property "messages" to
 * PluginManager.ReceiveMessageProcess, lets that line's work run, then closes the activity.
 * Everything the game receives (tag NativeGame) and the app logs goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        NtpResponder.start();
        // The manifest's normal permissions, granted at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).create().start().resume();
        run();
        String messages = System.getProperty("messages");
        if (messages != null) {
            for (String line : Files.readAllLines(Paths.get(messages))) {
                if (line.trim().isEmpty()) continue;
                System.out.println("> " + line);
                PluginManager.ReceiveMessageProcess(line);
                run();
            }
        }
        app.pause().stop().destroy();
        run();
    }

    /** Runs the main looper for two seconds, with what the plugins' own threads post to it. */
    static void run() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
