/*
 * Runnable for launch-time WebViewActivity steps chosen by mode: 0 runs the deferred create
 * action, 1 requests storage permission at launch, and any other value hides the splash.
 */
package com.lorradex.kaijubreach;

public final class WebViewLaunchRunnable implements Runnable {

    public final int mode;
    public final WebViewActivity activity;

    public WebViewLaunchRunnable(WebViewActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                WebViewActivity.runDeferredCreateAction(this.activity);
                break;
            }
            case 1: {
                WebViewActivity.requestStoragePermissionAtLaunch(this.activity);
                break;
            }
            default: {
                this.activity.hideSplash();
            }

        }
    }
}
