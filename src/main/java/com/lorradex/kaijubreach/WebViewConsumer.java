/*
 * Activity-result callback tied to one WebViewActivity. Kind 0 expects a Uri and calls
 * onUriResult, and any other kind expects an ActivityResult and calls handleActivityResult. A
 * result of the wrong type for the kind throws ClassCastException.
 */
package com.lorradex.kaijubreach;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import android.net.Uri;

public final class WebViewConsumer implements ActivityResultCallback {
    public final WebViewActivity activity;
    public final int kind;

    public WebViewConsumer(WebViewActivity webViewActivity, int kind) {
        this.kind = kind;
        this.activity = webViewActivity;
    }

    @Override
    public final void onResult(Object obj) {
        switch (this.kind) {
            case 0:
                WebViewActivity.onUriResult(this.activity, (Uri) obj);
                return;
            default:
                WebViewActivity.handleActivityResult(this.activity, (ActivityResult) obj);
                return;
        }
    }
}
