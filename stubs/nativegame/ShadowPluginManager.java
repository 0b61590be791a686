// Stand-in for the native game's side of PluginManager.nativeOnMessageResult (the game is native
// code, absent here): a Robolectric shadow that logs each message the game would receive.
package nativegame;

import android.util.Log;

import com.brirotro.pluginmgr.PluginManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PluginManager.class)
public class ShadowPluginManager {
    public static final String TAG = "NativeGame";

    @Implementation
    public static void nativeOnMessageResult(String strJSON) {
        Log.i(TAG, strJSON);
    }
}
