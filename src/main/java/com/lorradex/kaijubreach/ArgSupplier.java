package com.lorradex.kaijubreach;

import functions.Action;
import functions.ValueAction;

/**
 * Zero-argument wrapper for a two-value call; mode decides which types the receiver and argument
 * must have.
 */
public final class ArgSupplier implements Action {

    public final int mode;
    public final Object receiver;
    public final Object argument;

    public ArgSupplier(int mode, Object receiver, Object argument) {
        this.mode = mode;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                AdMobBridge bridge = (AdMobBridge) this.receiver;
                String adUnitId = (String) this.argument;
                return AdMobBridge.runDeferredBannerLoad(bridge, adUnitId);
            }
            case 1: {
                AndroidAPI api = (AndroidAPI) this.receiver;
                String path = (String) this.argument;
                return AndroidAPI.startAudioRecordingAction(api, path);
            }
            // Modes other than 0 and 1 need a ConsentManager receiver and a ValueAction argument,
            // or the casts throw.
            default: {
                ConsentManager manager = (ConsentManager) this.receiver;
                ValueAction callback = (ValueAction) this.argument;
                return ConsentManager$backend$1.showRequiredForm(manager, callback);
            }
        }
    }
}
