// Stand-in for AdMob (an ad service, not rebuilt here): ad sizes in dp.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    /** The full width; 32, 50 or 90 dp high for screens up to 400 dp high, up to 720 dp, above. */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getHeightInPixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int dp = height;
        if (height == -2) {
            float screenDp = dm.heightPixels / dm.density;
            dp = screenDp <= 400 ? 32 : screenDp <= 720 ? 50 : 90;
        }
        return (int) (dp * dm.density + 0.5f);
    }

    int getWidthInPixels(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return width == -1 ? dm.widthPixels : (int) (width * dm.density + 0.5f);
    }
}
