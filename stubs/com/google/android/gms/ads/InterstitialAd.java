// Stand-in for AdMob (an ad service, not rebuilt here): a full-screen ad, shown as a dialog with a
// plain placeholder; a loaded ad is shown once.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;

public class InterstitialAd {
    private final Context mContext;
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded;

    public InterstitialAd(Context context) {
        mContext = context;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.serve(mAdUnitId, () -> mAdListener, () -> mLoaded = true);
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded) return;
        mLoaded = false;
        AdRequest.open(mContext, Color.rgb(0xEF, 0x6C, 0x00), () -> mAdListener);
    }
}
