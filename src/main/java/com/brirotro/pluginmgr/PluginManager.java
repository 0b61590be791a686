/*
 * Keeps a static registry of plugin listeners keyed by plugin name and routes JSON messages and
 * Activity lifecycle events to them. The host calls init with a Context before any plugin is
 * created, because initPlugin returns null while no Context is stored. Each message names its
 * target in "PluginName". ReceiveMessageProcess hops to the main thread, where a "CallFunction" of
 * "init" builds and registers the plugin and any other call is forwarded. The Bool, Int and String
 * variants run on the caller's thread and return the listener's answer or a default.
 */
package com.brirotro.pluginmgr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginManager
{
    protected static Context sContext = null;

    protected static GLSurfaceView sGLSurfaceView = null;

    protected static Handler sMainThreadHandler = null;
    protected static Handler sGLThreadHandler = null;

    /**
     * A concurrent map lets lifecycle loops iterate while other threads add or remove plugins
     * without a ConcurrentModificationException; each name maps to at most one listener.
     */
    protected static ConcurrentHashMap<String, PluginListener> sListeners = new ConcurrentHashMap<>();

    public static void init(Context context)
    {
        sContext = context;

        // The no-argument Handler binds to the calling thread's Looper, so init must run on the
        // main thread for runOnMainThread to post there; later calls keep the first handler.
        if (sMainThreadHandler == null)
            sMainThreadHandler = new Handler();
    }

    public static void setGLSurfaceView(GLSurfaceView value) {
        sGLSurfaceView = value;
    }

    public static void onResume ()
    {
        // Keys come back in hash order, so listeners are notified in no particular order, not in
        // registration order.
        for(String key : sListeners.keySet() ) {
            PluginListener listener = sListeners.get(key);
            listener.onResume();
        }
    }

    public static void onPause ()
    {
        for(String key : sListeners.keySet() ) {
            PluginListener listener = sListeners.get(key);
            listener.onPause();
        }
    }

    public static void onDestroy ()
    {
        for(String key : sListeners.keySet() ) {
            PluginListener listener = sListeners.get(key);
            listener.onDestroy();
        }

        // After clearing, queries return their defaults until an "init" message registers plugins
        // again.
        sListeners.clear();
    }

    public static void onStart ()
    {
        for(String key : sListeners.keySet() ) {
            PluginListener listener = sListeners.get(key);
            listener.onStart();
        }
    }

    public static void onStop ()
    {
        for(String key : sListeners.keySet() ) {
            PluginListener listener = sListeners.get(key);
            listener.onStop();
        }
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Starts true so that with no listeners the method reports true.
        boolean result = true;

        for(String key : sListeners.keySet() ) {
            PluginListener listener = sListeners.get(key);

            // Every listener is called, but result stays true only while all return false; once
            // one returns true it becomes false for good. Example: listeners returning false,
            // true, false give true, false, false, so the method returns false.
            if( result && !listener.onActivityResult(requestCode, resultCode, data) )
                result = true;
            else
                result = false;
        }

        return result;
    }

    public static boolean onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        boolean result = true;

        for(String key : sListeners.keySet() ) {
            PluginListener listener = sListeners.get(key);

            // Same folding as onActivityResult: true only if no listener reports handling the
            // permission result.
            if( result && !listener.onRequestPermissionsResult(requestCode, permissions, grantResults) )
                result = true;
            else
                result = false;
        }

        return result;
    }

    /**
     * Loads a plugin class by name through reflection and builds it with its Context constructor.
     * It returns null when the class is missing, when no Context is stored, or when construction
     * throws.
     */
    protected static Object initPlugin(String className)
    {
        Object plugin = null;
        Class<?> pluginClass;

        // The bare name from the message, such as "PluginAdmob", is placed under this package's
        // path.
        String classFullName = "com/brirotro/pluginmgr/" + className;

        Log.i("PluginManager", "class name : ----" + classFullName + "----");

        try
        {
            // A value such as "com/brirotro/pluginmgr/PluginAdmob" becomes
            // "com.brirotro.pluginmgr.PluginAdmob", the form Class.forName expects.
            String fullName = classFullName.replace('/', '.');
            pluginClass = Class.forName(fullName);
        }
        catch (ClassNotFoundException e)
        {
            Log.e("PluginManager", "Class " + classFullName + " not found.");
            e.printStackTrace();
            return plugin;
        }

        try
        {
            Context context = getContext();

            // A null Context means init has not run yet, so no instance is created.
            if(context == null)
            {
                Log.e("PluginManager", "Plugin " + classFullName + " wasn't initialized.");
            }
            else
                plugin = pluginClass.getDeclaredConstructor(Context.class).newInstance(context);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return plugin;
    }

    public static Context getContext()
    {
        return sContext;
    }

    /**
     * Prefers the GL view's event queue, then a GL handler if one is set; with neither, the
     * runnable runs at once on the calling thread.
     */
    public static void runOnGLThread(Runnable runnable)
    {
        if (sGLSurfaceView != null)
            sGLSurfaceView.queueEvent(runnable);
        else if (sGLThreadHandler != null)
            sGLThreadHandler.post(runnable);
        else
        {
            Log.i("PluginManager", "call back invoked on main thread");
            runnable.run();
        }
    }

    public static void runOnMainThread(Runnable runnable)
    {
        // With no handler and no Activity as the Context, the runnable is dropped without running.
        if (sMainThreadHandler != null)
            sMainThreadHandler.post(runnable);
        else if ((sContext != null) && (sContext instanceof Activity))
        {
            Activity act = (Activity)sContext;
            act.runOnUiThread(runnable);
        }
    }

    public static void ReceiveMessageFastProcess(final String pluginName, final String message, final byte[] byteArray)
    {
        runOnMainThread(new Runnable(){
            @Override
            public void run() {
                PluginListener listener = sListeners.get(pluginName);
            }
        });
    }

    public static void ReceiveMessageProcess(final String strJSON)
    {
        runOnMainThread(new Runnable(){
            @Override
            public void run() {
                try {
                    // Malformed JSON throws here, and the catch below logs it and drops the
                    // message.
                    JSONObject json = new JSONObject(strJSON);

                    String pluginName   = json.optString("PluginName");

                    // Only "init" creates plugins, and only when the name is not yet registered; a
                    // repeated init for the same name does nothing.
                    if( json.optString("CallFunction").equals("init") ) {
                        PluginListener listener = sListeners.get(pluginName);

                        if( listener == null )
                        {
                            if( pluginName.equals("PluginFlurry") ) {
                                PluginFlurry plugin = (PluginFlurry)initPlugin(pluginName);

                                if( plugin != null ) {
                                    addListener(pluginName, plugin);

                                    // Parameters come from the nested "Param" object; if it is
                                    // absent, optJSONObject returns null, and the call throws an
                                    // exception that the generic catch logs.
                                    plugin.init(sContext, json.optJSONObject("Param").optString("Key"));
                                }
                            }
                            else if( pluginName.equals("PluginAdmob") ) {
                                PluginAdmob plugin = (PluginAdmob) initPlugin(pluginName);

                                // Registration comes before init so the plugin is already
                                // reachable by name while it initializes.
                                addListener(pluginName, plugin);

                                plugin.init(sContext, json.optJSONObject("Param").optString("Key"), json.optJSONObject("Param").optString("Interstitial_key"), json.optJSONObject("Param").optString("Bottom_Key"));
                            }
                            else if( pluginName.equals("PluginPlayGames") ) {
                                PluginPlayGames plugin = (PluginPlayGames) initPlugin(pluginName);

                                addListener(pluginName, plugin);

                                // Unlike the other plugins, "Type" is read from the top level of
                                // the message, and optInt yields 0 when it is missing.
                                plugin.init(sContext, json.optInt("Type"));
                            }
                            else if( pluginName.equals("PluginInApp") ) {
                                PluginInApp plugin = (PluginInApp) initPlugin(pluginName);

                                addListener(pluginName, plugin);

                                // The Debug flag defaults to false through optBoolean when absent.
                                plugin.init(sContext
                                                                    , json.optJSONObject("Param").optString("GameID")
                                                                    , json.optJSONObject("Param").optString("GameType")
                                                                    , json.optJSONObject("Param").optBoolean("Debug"));
                            }
                            else if (pluginName.equals("PluginAnalytics")) {
                                PluginAnalytics plugin = (PluginAnalytics)initPlugin(pluginName);

                                if (plugin != null) {
                                    addListener(pluginName, plugin);

                                    plugin.init(sContext, json.optJSONObject("Param").optString("Key") );
                                }
                            }
                            else {
                                // Any other name is treated as a generic listener that needs only
                                // the Context to start.
                                PluginListener plugin = (PluginListener) initPlugin(pluginName);

                                if( plugin != null ) {
                                    addListener(pluginName, plugin);

                                    plugin.init(sContext);
                                }
                            }
                        }
                    }
                    else {
                        // Non-init calls get the whole original JSON string, so the plugin parses
                        // its own fields.
                        PluginListener listener = sListeners.get(pluginName);
                        if( listener != null ) {
                            listener.ReceiveMessageProcess(strJSON);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Runs synchronously so the value can be returned; it yields false when parsing fails or no
     * plugin has that name.
     */
    public static boolean ReceiveMessageProcessBool(final String strData) {
        Log.d("PluginManager", "ReceiveMessageProcessBool");

        try {
            JSONObject json = new JSONObject(strData);

            String pluginName = json.optString("PluginName");

            PluginListener listener = sListeners.get(pluginName);

            if (listener != null) {
                return listener.ReceiveMessageProcessBool(strData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same routing as the boolean variant, with 0 as the default result.
     */
    public static int ReceiveMessageProcessInt(final String strData) {
        Log.d("PluginManager", "ReceiveMessageProcessInt");

        try {
            JSONObject json = new JSONObject(strData);

            String pluginName = json.optString("PluginName");

            PluginListener listener = sListeners.get(pluginName);

            if (listener != null) {
                return listener.ReceiveMessageProcessInt(strData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static String ReceiveMessageProcessString(final String strData)
    {
        Log.d("PluginManager", "ReceiveMessageProcessString  \n" + strData);

        try {
            JSONObject json = new JSONObject(strData);

            String pluginName   = json.optString("PluginName");
            String functionName = json.optString("CallFunction");

            PluginListener listener = sListeners.get(pluginName);

            if( listener != null )
            {
                // "getSDKVersion" is answered through a dedicated listener method rather than the
                // generic string handler.
                if( functionName.equals("getSDKVersion") )
                {
                    return listener.getSDKVersion();
                }
                else
                    return listener.ReceiveMessageProcessString(strData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty string signals a parse failure or an unknown plugin.
        return "";
    }

    public static void addListener(String pluginName, PluginListener listener) {
        // Registering a name that is already present replaces the earlier listener.
        sListeners.put(pluginName, listener);
    }

    public static void removeListener(String pluginName, PluginListener listener) {
        // Removal goes by name alone, whatever listener is stored under it.
        sListeners.remove(pluginName);
    }

    /**
     * Implemented in native code through JNI; nothing in this class calls it.
     */
    public static native void nativeOnMessageResult(String strJSON);
}
