package com.lorradex.kaijubreach;

import functions.Action;

/**
 * kind 0 loads a rewarded ad on an AdMobBridge owner. Any other value shares the text through an
 * AndroidAPI owner.
 */
public final class AdMobStringSupplier implements Action {
    public final int kind;
    public final Object owner;
    public final String text;

    public AdMobStringSupplier(int i2, Object obj, String str) {
        this.kind = i2;
        this.owner = obj;
        this.text = str;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return AdMobBridge.runLoadRewarded((AdMobBridge) this.owner, this.text);
            default:
                return AndroidAPI.shareTextAction((AndroidAPI) this.owner, this.text);
        }
    }
}
