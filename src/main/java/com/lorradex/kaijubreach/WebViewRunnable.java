/*
 * Runnable that runs a WebViewActivity's scheduled task for mode 0 or its scheduled follow-up for
 * any other mode, wrapping both static entry points in one class.
 */
package com.lorradex.kaijubreach;

public final class WebViewRunnable implements Runnable {

    public final int mode;
    public final WebViewActivity activity;

    public WebViewRunnable(WebViewActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                WebViewActivity.runScheduledTask(this.activity);
                break;
            }
            default: {
                WebViewActivity.runScheduledFollowUp(this.activity);
                break;
            }
        }
    }
}
