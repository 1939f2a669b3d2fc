/*
 * Defers one of three calls behind a Runnable, chosen by mode: 0 unlocks the orientation of a
 * WebViewActivity, 1 finishes its task, and any other value prints the page of an AndroidAPI
 * target.
 */
package com.lorradex.kaijubreach;

public final class ActivityRunnable implements Runnable {

    public final int mode;
    public final Object target;

    public ActivityRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                WebViewActivity.WebCompatBridge.unlockOrientationOf((WebViewActivity) this.target);
                break;
            }
            case 1: {
                WebViewActivity.finishTask((WebViewActivity) this.target);
                break;
            }
            default: { // case 2
                ((AndroidAPI) this.target).printPage();
            }
        }
    }
}
