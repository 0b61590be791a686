/*
 * Hosts a cocos2d-x GL view and routes activity events to PluginManager. Each lifecycle override
 * calls super first and then forwards the same event. Activity results and permission results go
 * to PluginManager first and reach the superclass only if it returns false. onCreate stores the
 * activity in the static mThis, which the static helpers for version, language, keyboard state and
 * browser launch all read. getTotalMemory reads total RAM from /proc/meminfo.
 */
package com.evrilio.oneline_gg;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.brirotro.pluginmgr.PluginManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends Cocos2dxActivity
{

    /**
     * Both fields are static so static code can reach them. Because mThis is set only in onCreate,
     * getVersion, getLanguage, isShowKeyboard and showWebBrowser throw NullPointerException if
     * called before it.
     */
    static Cocos2dxGLSurfaceView glSurfaceView;
    public static AppActivity mThis;

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Requests red 5, green 6, blue 5 and alpha 0 bits, with a 16-bit depth buffer and an
        // 8-bit stencil buffer. The same view is handed to PluginManager before being returned.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        PluginManager.setGLSurfaceView(glSurfaceView);
        return glSurfaceView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PluginManager.init runs before initGooglePlayGame, which sends a message to
        // PluginManager.
        PluginManager.init(this);

        initGooglePlayGame();

        mThis = this;

        long v = getTotalMemory();
        // Integer division by 1048576 (1024 × 1024) gives whole megabytes. For example, 3984592896
        // bytes logs "3800mb", and -1 from a failed read logs "0mb".
        String value = v / 1048576 + "mb";
        Log.d("Total Ram", value);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PluginManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PluginManager.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        PluginManager.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PluginManager.onStop();
    }

    /**
     * Plugins see the result first; the activity's default handling runs only when
     * PluginManager.onActivityResult returns false.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
            if(!PluginManager.onActivityResult(requestCode, resultCode, data))
            {
                super.onActivityResult(requestCode, resultCode, data);
            }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns total RAM in bytes, taken from the first line of /proc/meminfo, or -1 on an
     * IOException.
     */
    public static long getTotalMemory() {
        String memInfoPath = "/proc/meminfo";
        String firstLine;
        String[] fields;
        long initial_memory = -1;

        try {
            FileReader fileReader = new FileReader(memInfoPath);
            BufferedReader bufferedReader = new BufferedReader(
                    fileReader, 8192);
            firstLine = bufferedReader.readLine(); // meminfo 에서 1째줄을 가져온다.

            // Splitting on runs of whitespace turns "MemTotal:   3891204 kB" into ["MemTotal:",
            // "3891204", "kB"], so fields[1] is the kB count. The 1024L literal keeps the product
            // in long, since 3891204 × 1024 = 3984592896 would overflow an int.
            fields = firstLine.split("\\s+");
            for (String num : fields) {

                Log.i(firstLine, num + "\t");
            }

            // meminfo 에서 가져온 총 Ram 이 kb 단위로 리턴됨, 그래서 1024 곱함
            initial_memory = Integer.parseInt(fields[1]) * 1024L;

            bufferedReader.close();

            return initial_memory;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Returns the manifest versionName, or "UNKNOWN" when the package lookup throws
     * NameNotFoundException.
     */
    public static String getVersion() {
        String version = "UNKNOWN";
        try
        {
            PackageInfo i = mThis.getPackageManager().getPackageInfo(mThis.getPackageName(), 0);
            version = i.versionName;
        }
        catch(PackageManager.NameNotFoundException e) { }

        return version;
    }

    /**
     * Declared native, so its body is supplied by a loaded native library rather than by Java.
     */
    public static native void nativePluginInit();

    /**
     * Returns the language code of the current configuration locale, such as "en".
     */
    public static String getLanguage()
    {
        Configuration conf  = mThis.getResources().getConfiguration();
        Locale        pref  = conf.locale;
        String 	  	  lang   = pref.getLanguage();
        return lang;
    }

    public static boolean isShowKeyboard()
    {
        // isAcceptingText is true while an input method is connected to a view that takes text;
        // this method reports that as the keyboard being shown.
        InputMethodManager inputMethodManager =
                (InputMethodManager) mThis.getSystemService(INPUT_METHOD_SERVICE);
        return inputMethodManager.isAcceptingText();
    }

    public static void showWebBrowser(String url)
    {
        // Hands the URL to whatever app can view it; startActivity throws
        // ActivityNotFoundException when no app can.
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mThis.startActivity(myIntent);
    }

    //PluginGooglePlayGame
    private void initGooglePlayGame()
    {
        // Builds {"CallFunction":"init","PluginName":"PluginPlayGames","Type":1} and passes it as
        // a JSON string to PluginManager.ReceiveMessageProcess.
        JSONObject json_send = new JSONObject();
        try
        {
            json_send.put("CallFunction", "init");
            json_send.put("PluginName", "PluginPlayGames");
            json_send.put("Type", 1);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        PluginManager.ReceiveMessageProcess(json_send.toString());
    }


    /**
     * Left empty so the default back behaviour, which finishes the activity, does not run from
     * here.
     */
    @Override
    public void onBackPressed()
    {
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = true;
        switch(keyCode){
            // Back goes to the GL view's own onKeyDown. The method then returns false without
            // calling super; every other key goes to the superclass.
            case KeyEvent.KEYCODE_BACK :
                glSurfaceView. onKeyDown(keyCode, event);
                returnValue = false;
                break;

            default :
                returnValue = super.onKeyDown(keyCode, event);
                break;

        }
        return returnValue;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Plugins get the permission result first; the superclass handles it only when
        // PluginManager returns false.
        if(!PluginManager.onRequestPermissionsResult(requestCode, permissions, grantResults))
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
