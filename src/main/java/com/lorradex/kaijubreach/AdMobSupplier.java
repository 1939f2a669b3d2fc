package com.lorradex.kaijubreach;

import functions.Action;

/**
 * kind 0 shows the interstitial on an AdMobBridge owner. Any other kind finishes a WebViewActivity
 * owner.
 */
public final class AdMobSupplier implements Action {
    public final int kind;
    public final Object owner;

    public AdMobSupplier(int i2, Object obj) {
        this.kind = i2;
        this.owner = obj;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return AdMobBridge.runShowInterstitial((AdMobBridge) this.owner);
            default:
                return WebViewActivity.finishActivity((WebViewActivity) this.owner);
        }
    }
}
