// Stand-in for the bill-log server's client (the server can't be had here): it logs the record it
// would send, every field, and sends nothing.
package com.mobirix.util;

import android.app.Activity;
import android.util.Log;

public class BillLog {
    public static void sendLog(Activity act, String deviceId, String gameId, String message, int money, int platform, boolean test) {
        Log.i("BillLog", "DeviceID=" + deviceId + " GameID=" + gameId + " Message=" + message
                + " Money=" + money + " Platform=" + platform + " Test=" + test);
    }
}
