package com.lorradex.kaijubreach;

import functions.Action;

public final class AndroidApiStringSupplier2 implements Action {

    public final int mode;
    public final Object target;
    public final String argument;

    public AndroidApiStringSupplier2(int mode, Object target, String argument) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        // Modes 0 to 2 need an AndroidAPI target; any other value is the rewarded-ad call and
        // needs an AdMobBridge.
        switch (mode) {
            case 0: {
                return AndroidAPI.showToastAction((AndroidAPI) this.target, this.argument);
            }
            case 1: {
                return AndroidAPI.copyToClipboardAction((AndroidAPI) this.target, this.argument);
            }
            case 2: {
                return AndroidAPI.getLocationAction((AndroidAPI) this.target, this.argument);
            }
            default: { // 3 -> showRewardedAd
                return AdMobBridge.runShowRewarded((AdMobBridge) this.target, this.argument);
            }
        }
    }
}
