// Stand-in for AdMob (an ad service, not rebuilt here): an ad request, and the stand-in ad service
// that fills it and opens its ads.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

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
     * main thread's next turn; one without fails as an invalid request. The listener is read when
     * the answer arrives, so an ad that has dropped its listener hears nothing.
     */
    static void serve(String adUnitId, Supplier<AdListener> currentListener, Runnable onLoaded) {
        Log.d("AdService", "ad request for unit '" + adUnitId + "'");
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener listener = currentListener.get();
            if (adUnitId == null || adUnitId.isEmpty()) {
                if (listener != null) listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                return;
            }
            onLoaded.run();
            if (listener != null) listener.onAdLoaded();
        });
    }

    /**
     * Opens an ad full screen, as a dialog with a plain placeholder of this colour: onAdOpened now,
     * and onAdClosed when the dialog is closed.
     */
    static void open(Context context, int color, Supplier<AdListener> currentListener) {
        Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View placeholder = new View(context);
        placeholder.setBackgroundColor(color);
        dialog.setContentView(placeholder);
        dialog.setOnDismissListener(d -> {
            if (currentListener.get() != null) currentListener.get().onAdClosed();
        });
        dialog.show();
        if (currentListener.get() != null) currentListener.get().onAdOpened();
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
