/*
 * Function0 that hands its stored text to one call. Kind 0 casts owner to AdMobBridge and calls
 * loadRewarded, and any other kind casts it to AndroidAPI and calls shareText. Both return Unit,
 * and an owner of the wrong type throws ClassCastException.
 */
package com.lorradex.kaijubreach;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AdMobStringSupplier implements Function0 {
    public final int kind;
    public final Object owner;
    public final String text;

    public AdMobStringSupplier(int kind, Object owner, String text) {
        this.kind = kind;
        this.owner = owner;
        this.text = text;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ((AdMobBridge) this.owner).loadRewarded(this.text);
                return Unit.INSTANCE;
            default:
                ((AndroidAPI) this.owner).shareText(this.text);
                return Unit.INSTANCE;
        }
    }
}
