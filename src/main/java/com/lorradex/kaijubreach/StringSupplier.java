package com.lorradex.kaijubreach;

import functions.Action;

/**
 * kind is fixed by the constructor that is used. An AdMobBridge owner sets a banner position and
 * an AndroidAPI owner captures a photo, so the cast always matches the kind.
 */
public final class StringSupplier implements Action {
    public final int kind;
    public final String text;
    public final Object owner;

    public StringSupplier(AdMobBridge owner, String text) {
        this.kind = 0;
        this.text = text;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return AdMobBridge.runSetBannerPosition((AdMobBridge) this.owner, this.text);
            default:
                return AndroidAPI.capturePhotoAction((AndroidAPI) this.owner, this.text);
        }
    }

    public StringSupplier(AndroidAPI owner, String text) {
        this.kind = 1;
        this.owner = owner;
        this.text = text;
    }
}
