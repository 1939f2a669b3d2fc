/*
 * Function0 over one AdMobBridge. Kind 0 calls showBanner, and any other kind calls hideBanner.
 * Both return Unit, so the result does not show which of the two ran.
 */
package com.lorradex.kaijubreach;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AdMobValueSupplier implements Function0 {
    public final AdMobBridge bridge;
    public final int kind;

    public AdMobValueSupplier(AdMobBridge adMobBridge, int kind) {
        this.kind = kind;
        this.bridge = adMobBridge;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.bridge.showBanner();
                return Unit.INSTANCE;
            default:
                this.bridge.hideBanner();
                return Unit.INSTANCE;
        }
    }
}
