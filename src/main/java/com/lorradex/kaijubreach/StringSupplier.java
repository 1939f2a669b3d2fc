/*
 * Function0 whose kind is set by the constructor used. Built with an AdMobBridge, it sets the
 * banner position from text; built with an AndroidAPI, it calls capturePhoto(text). Both return
 * Unit.
 */
package com.lorradex.kaijubreach;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StringSupplier implements Function0 {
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
        // kind is only ever 0 or 1 here, so the default branch is reached only through the
        // AndroidAPI constructor.
        switch (this.kind) {
            case 0:
                ((AdMobBridge) this.owner).setBannerPosition(this.text);
                return Unit.INSTANCE;
            default:
                ((AndroidAPI) this.owner).capturePhoto(this.text);
                return Unit.INSTANCE;
        }
    }

    public StringSupplier(AndroidAPI owner, String text) {
        this.kind = 1;
        this.owner = owner;
        this.text = text;
    }
}
