/*
 * Runnable that hands its string argument to a WebViewActivity. Mode 0 reports a started download,
 * and any other mode applies an orientation lock named by the string.
 */
package com.lorradex.kaijubreach;

public final class WebViewNamedRunnable implements Runnable {

    public final int mode;
    public final WebViewActivity activity;
    public final String argument;

    public WebViewNamedRunnable(WebViewActivity activity, String argument, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                WebViewActivity.onDownloadStarted(this.activity, this.argument);
                break;
            }
            default: {
                WebViewActivity.applyOrientationLock(this.activity, this.argument);
                break;
            }
        }
    }
}
