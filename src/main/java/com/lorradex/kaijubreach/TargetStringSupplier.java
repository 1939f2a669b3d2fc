/*
 * Zero-argument action that passes its stored string to one call on its target, picked by mode,
 * and returns Unit. The target's type must match the mode, or the cast throws ClassCastException.
 */
package com.lorradex.kaijubreach;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TargetStringSupplier implements Function0 {

    public final int mode;
    public final Object target;
    public final String argument;

    public TargetStringSupplier(int mode, Object target, String argument) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        // Modes 0 to 2 need an AndroidAPI target; any other value is the rewarded-ad call and
        // needs an AdMobBridge.
        switch (mode) {
            // Modes 0 to 2 each cast the target to AndroidAPI and hand it the argument unchanged.
            case 0: {
                ((AndroidAPI) this.target).showToast(this.argument);
                return Unit.INSTANCE;
            }
            case 1: {
                ((AndroidAPI) this.target).copyToClipboard(this.argument);
                return Unit.INSTANCE;
            }
            case 2: {
                ((AndroidAPI) this.target).getLocation(this.argument);
                return Unit.INSTANCE;
            }
            // Every value outside 0 to 2 lands here, including negative ones.
            default: { // 3 -> showRewardedAd
                ((AdMobBridge) this.target).showRewarded(this.argument);
                return Unit.INSTANCE;
            }
        }
    }
}
