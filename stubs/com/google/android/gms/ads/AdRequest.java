// Stand-in for AdMob (an ad service, not rebuilt here): an ad request, and the stand-in ad service
// that fills it.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    final List<String> testDevices;
    final boolean childDirected;

    AdRequest(Builder builder) {
        testDevices = new ArrayList<>(builder.testDevices);
        childDirected = builder.childDirected;
    }

    /**
     * The stand-in ad service: a request with an ad unit id is filled, and onLoaded runs on the
     * main thread's next turn; one without fails as an invalid request.
     */
    static void serve(String adUnitId, AdListener listener, Runnable onLoaded) {
        Log.d("AdService", "ad request for unit '" + adUnitId + "'");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                if (listener != null) listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                return;
            }
            onLoaded.run();
            if (listener != null) listener.onAdLoaded();
        });
    }

    public static final class Builder {
        final List<String> testDevices = new ArrayList<>();
        boolean childDirected;

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public Builder tagForChildDirectedTreatment(boolean tag) {
            childDirected = tag;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
