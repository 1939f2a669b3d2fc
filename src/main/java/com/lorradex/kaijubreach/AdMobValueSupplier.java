package com.lorradex.kaijubreach;

import functions.Action;

/**
 * kind 0 shows the banner. Any other value hides it on the same bridge.
 */
public final class AdMobValueSupplier implements Action {
    public final AdMobBridge bridge;
    public final int kind;

    public AdMobValueSupplier(AdMobBridge adMobBridge, int i2) {
        this.kind = i2;
        this.bridge = adMobBridge;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return AdMobBridge.runShowBanner(this.bridge);
            default:
                return AdMobBridge.runHideBanner(this.bridge);
        }
    }
}
