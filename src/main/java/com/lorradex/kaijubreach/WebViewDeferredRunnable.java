/*
 * Runnable that calls a WebViewActivity's deferred task for mode 0 or its deferred follow-up for
 * any other mode, so either can be handed wherever a plain Runnable is expected.
 */
package com.lorradex.kaijubreach;

public final class WebViewDeferredRunnable implements Runnable {

    public final int mode;
    public final WebViewActivity activity;

    public WebViewDeferredRunnable(WebViewActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                WebViewActivity.runDeferredTask(this.activity);
                break;
            }
            default: {
                WebViewActivity.runDeferredFollowUp(this.activity);
                break;
            }
        }
    }
}
