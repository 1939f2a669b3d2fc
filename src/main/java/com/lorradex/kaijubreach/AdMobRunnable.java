/*
 * Runnable bound to one AdMobBridge. Kind 0 passes it to AdMobBridge.runConsentResume, and every
 * other kind calls its autoShowInterstitialTick.
 */
package com.lorradex.kaijubreach;

public final class AdMobRunnable implements Runnable {
    public final AdMobBridge bridge;
    public final int kind;

    public AdMobRunnable(AdMobBridge adMobBridge, int kind) {
        this.kind = kind;
        this.bridge = adMobBridge;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AdMobBridge.runConsentResume(this.bridge);
                return;
            // Negative and large kinds also land here.
            default:
                this.bridge.autoShowInterstitialTick();
                return;
        }
    }
}
