/*
 * Binds a single string argument to one of three calls as a Kotlin Function0. Mode 0 starts
 * location updates and mode 1 stops audio recording on an AndroidAPI, while any other mode loads
 * an interstitial on an AdMobBridge with the string. All branches return Unit.
 */
package com.lorradex.kaijubreach;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BridgeStringSupplier implements Function0 {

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
        switch (mode) {
            case 0: {
                ((AndroidAPI) this.target).startLocationUpdates(this.argument);
                return Unit.INSTANCE;
            }
            case 1: {
                ((AndroidAPI) this.target).stopAudioRecording(this.argument);
                return Unit.INSTANCE;
            }
            default: { // case 2: loadInterstitial
                ((AdMobBridge) this.target).loadInterstitial(this.argument);
                return Unit.INSTANCE;
            }
        }
    }
}
