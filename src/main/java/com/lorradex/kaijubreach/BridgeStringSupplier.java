package com.lorradex.kaijubreach;

import functions.Action;

public final class BridgeStringSupplier implements Action {

    public final int mode;
    public final Object target;
    public final String argument;

    public BridgeStringSupplier(int mode, Object target, String argument) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        // Modes 0 and 1 need an AndroidAPI target; any other value loads an interstitial and needs
        // an AdMobBridge target.
        switch (mode) {
            case 0: {
                return AndroidAPI.startLocationUpdatesAction((AndroidAPI) this.target, this.argument);
            }
            case 1: {
                return AndroidAPI.stopAudioRecordingAction((AndroidAPI) this.target, this.argument);
            }
            default: { // case 2: loadInterstitial
                return AdMobBridge.runLoadInterstitial((AdMobBridge) this.target, this.argument);
            }
        }
    }
}
