/*
 * A PluginListener for the manager checks. It appends one entry to calls for each lifecycle,
 * message and result call, and writes result calls as the method name and request code, as in
 * "onActivityResult 5". The value calls return true, 7 and "string" and record nothing, while
 * getSDKVersion records its call and returns "sdk-1". claim sets what both result callbacks
 * return.
 */
package com.brirotro.pluginmgr;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Test helper: a plugin that records each call it gets and claims results when told to. */
public class RecordingPlugin implements PluginListener {
    public final List<String> calls = new ArrayList<>();
    public boolean claim;

    /**
     * Ignores the context; instances built by hand use the no-argument constructor.
     */
    public RecordingPlugin(Context context) {}

    public RecordingPlugin() {}

    public String getName() { return "RecordingPlugin"; }
    public String getSDKVersion() { calls.add("getSDKVersion"); return "sdk-1"; }
    public void init(Context context) { calls.add("init"); }
    public void ReceiveMessageProcess(String str) { calls.add(str); }
    public boolean ReceiveMessageProcessBool(String str) { return true; }
    public String ReceiveMessageProcessString(String str) { return "string"; }
    public int ReceiveMessageProcessInt(String str) { return 7; }
    public void onStart() { calls.add("onStart"); }
    public void onResume() { calls.add("onResume"); }
    public void onPause() { calls.add("onPause"); }
    public void onStop() { calls.add("onStop"); }
    public void onDestroy() { calls.add("onDestroy"); }
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        calls.add("onActivityResult " + requestCode);
        return claim;
    }
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        calls.add("onRequestPermissionsResult " + requestCode);
        return claim;
    }
}
