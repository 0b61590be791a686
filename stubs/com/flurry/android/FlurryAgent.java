// Replacement for the Flurry analytics agent (the served Flurry versions lack calls this project
// makes): it keeps the agent's state, records each event, page view and error, and logs each
// while logging is on. Nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    static final String TAG = "FlurryAgent";

    private static String sApiKey;
    private static boolean sLogEnabled;
    private static int sLogLevel = Log.INFO;
    private static boolean sSessionOpen;
    private static String sUserId;
    private static int sAge;
    private static byte sGender = -1;
    private static String sVersionName;
    private static boolean sReportLocation = true;
    private static long sContinueSessionMillis = 10000;
    private static boolean sCaptureUncaughtExceptions = true;
    private static final Map<String, Long> sTimedEvents = new HashMap<>();
    private static final List<String> sRecords = new ArrayList<>();

    private FlurryAgent() {}

    private static void log(String message) {
        if (sLogEnabled) Log.println(sLogLevel, TAG, message);
    }

    private static void record(String entry) {
        sRecords.add(entry);
        log(entry);
    }

    public static void init(Context context, String apiKey) {
        sApiKey = apiKey;
        log("init key=" + apiKey);
    }

    /**
     * Returns fixed text in this stub; the real agent reports its own release version.
     */
    public static String getReleaseVersion() {
        return "Flurry replacement 1.0";
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static void onStartSession(Context context) {
        if (sSessionOpen) return;
        sSessionOpen = true;
        log("session start key=" + sApiKey);
    }

    public static void onEndSession(Context context) {
        if (!sSessionOpen) return;
        sSessionOpen = false;
        log("session end");
    }

    /**
     * Only stored here: onEndSession closes the session at once, while the real agent keeps a
     * session alive for this many milliseconds in case it restarts.
     */
    public static void setContinueSessionMillis(long millis) {
        sContinueSessionMillis = millis;
        log("continueSessionMillis=" + millis);
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
        sCaptureUncaughtExceptions = capture;
        log("captureUncaughtExceptions=" + capture);
    }

    public static void setUserId(String userId) {
        sUserId = userId;
        log("userId=" + userId);
    }

    public static void setAge(int age) {
        sAge = age;
        log("age=" + age);
    }

    public static void setGender(byte gender) {
        sGender = gender;
        log("gender=" + gender);
    }

    public static void setVersionName(String versionName) {
        sVersionName = versionName;
        log("versionName=" + versionName);
    }

    public static void setReportLocation(boolean reportLocation) {
        sReportLocation = reportLocation;
        log("reportLocation=" + reportLocation);
    }

    public static void onPageView() {
        record("page view");
    }

    /**
     * errorClass is ignored in this stub; the real agent reports it with the error.
     */
    public static void onError(String errorId, String message, String errorClass) {
        record("error " + errorId + ": " + message);
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, null, false);
    }

    public static void logEvent(String eventId, boolean timed) {
        logEvent(eventId, null, timed);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        logEvent(eventId, parameters, false);
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        if (timed) sTimedEvents.put(eventId, System.currentTimeMillis());
        record((timed ? "timed event " : "event ") + eventId + (parameters != null ? " " + new HashMap<>(parameters) : ""));
    }

    public static void endTimedEvent(String eventId) {
        Long start = sTimedEvents.remove(eventId);
        if (start != null) record("timed event end " + eventId + " after " + (System.currentTimeMillis() - start) + " ms");
    }
}
