// Stand-in for AdMob (an ad service, not rebuilt here): a view that shows a plain solid placeholder
// at its AdSize's size once an ad has loaded from the stand-in ad service. A click on a loaded ad
// opens it full screen, as the interstitial is shown; once destroyed, it reports no more events.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mLoaded;
    private boolean mDestroyed;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
        setOnClickListener(v -> {
            if (mLoaded) AdRequest.open(context, Color.rgb(0x15, 0x65, 0xC0), () -> mAdListener);
        });
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.serve(mAdUnitId, () -> mAdListener, () -> {
            mLoaded = !mDestroyed;
            invalidate();
        });
    }

    public void pause() {}

    public void resume() {}

    /** A destroyed ad view reports no more events. */
    public void destroy() {
        mAdListener = null;
        mDestroyed = true;
        mLoaded = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAdSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        setMeasuredDimension(mAdSize.getWidthInPixels(getContext()), mAdSize.getHeightInPixels(getContext()));
    }
}
