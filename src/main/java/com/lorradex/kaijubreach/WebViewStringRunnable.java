/*
 * Runnable that passes its string to a WebViewActivity. Mode 0 reports a saved download, and any
 * other mode reports that there is no photo.
 */
package com.lorradex.kaijubreach;

public final class WebViewStringRunnable implements Runnable {

    public final int mode;
    public final WebViewActivity activity;
    public final String argument;

    public WebViewStringRunnable(WebViewActivity activity, String argument, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                WebViewActivity.onDownloadSaved(this.activity, this.argument);
                break;
            }
            default: {
                WebViewActivity.reportNoPhoto(this.activity, this.argument);
                break;
            }
        }
    }
}
