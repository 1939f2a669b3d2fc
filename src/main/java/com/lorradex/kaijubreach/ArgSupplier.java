/*
 * Runs one of three deferred two-object calls as a Kotlin Function0, casting receiver and argument
 * according to mode. Mode 0 triggers a deferred banner load on an AdMobBridge for an ad unit id,
 * and mode 1 starts audio recording on an AndroidAPI to a path. Every branch returns Unit, so
 * callers get no result back.
 */
package com.lorradex.kaijubreach;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ArgSupplier implements Function0 {

    public final int mode;
    public final Object receiver;
    public final Object argument;

    /**
     * The caller must pair the mode with matching receiver and argument types, because nothing
     * checks them before invoke casts.
     */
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
                AdMobBridge.runDeferredBannerLoad(bridge, adUnitId);
                return Unit.INSTANCE;
            }
            case 1: {
                AndroidAPI api = (AndroidAPI) this.receiver;
                String path = (String) this.argument;
                api.startAudioRecording(path);
                return Unit.INSTANCE;
            }
            // Modes other than 0 and 1 need a ConsentManager receiver and a Function1 argument,
            // or the casts throw.
            default: {
                ConsentManager manager = (ConsentManager) this.receiver;
                Function1 callback = (Function1) this.argument;
                ConsentManager.showRequiredForm(manager, callback);
                return Unit.INSTANCE;
            }
        }
    }
}
