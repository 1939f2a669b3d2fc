// Stand-in for Google Mobile Ads' AdView: a plain banner-sized box; a load with a non-blank unit id succeeds, a blank one fails.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(adSize.widthDp * density));
        setMinimumHeight(Math.round(adSize.heightDp * density));
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Nothing is fetched: a non-blank id always reports loaded and a null or blank one reports
     * failure, while the real AdView throws when the size or unit id was never set.
     */
    public void loadAd(AdRequest request) {
        boolean blank = adUnitId == null || adUnitId.trim().isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener listener = adListener;
            if (destroyed || listener == null) return;
            if (blank) {
                listener.onAdFailedToLoad(
                        new LoadAdError(1, "Invalid request: the ad unit id is blank"));
            } else {
                listener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }

    public void pause() {
    }

    public void resume() {
    }
}
