/*
 * Runnable bound to one AdMobBridge. Kind 0 calls its flushLoads, and every other kind passes it
 * to AdMobBridge.runConsentStart.
 */
package com.lorradex.kaijubreach;

public final class AdMobLifecycleRunnable implements Runnable {
    public final AdMobBridge bridge;
    public final int kind;

    public AdMobLifecycleRunnable(AdMobBridge adMobBridge, int kind) {
        this.kind = kind;
        this.bridge = adMobBridge;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.bridge.flushLoads();
                return;
            // Any nonzero kind, negatives included, starts consent.
            default:
                AdMobBridge.runConsentStart(this.bridge);
                return;
        }
    }
}
