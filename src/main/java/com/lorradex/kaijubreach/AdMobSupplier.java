/*
 * Function0 that chooses by kind. Kind 0 calls showInterstitial on an AdMobBridge owner and
 * returns Unit, and any other kind returns what WebViewActivity.finishActivity returns for a
 * WebViewActivity owner.
 */
package com.lorradex.kaijubreach;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AdMobSupplier implements Function0 {
    public final int kind;
    public final Object owner;

    public AdMobSupplier(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ((AdMobBridge) this.owner).showInterstitial();
                return Unit.INSTANCE;
            default:
                return WebViewActivity.finishActivity((WebViewActivity) this.owner);
        }
    }
}
