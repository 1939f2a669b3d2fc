/*
 * Two hooks into one WebViewActivity, with no kind switch. onResult unboxes a Boolean for
 * onTakePictureResult, and invoke forwards a String and a JSONObject to sendAdEventToPage and
 * returns its result.
 */
package com.lorradex.kaijubreach;

import androidx.activity.result.ActivityResultCallback;

import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

public final class WebViewJsonHandler implements Function2, ActivityResultCallback {
    public final WebViewActivity activity;

    public WebViewJsonHandler(WebViewActivity webViewActivity) {
        this.activity = webViewActivity;
    }

    @Override
    public final void onResult(Object obj) {
        // A null result throws NullPointerException on unboxing.
        boolean booleanValue = ((Boolean) obj).booleanValue();
        WebViewActivity.onTakePictureResult(this.activity, booleanValue);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return WebViewActivity.sendAdEventToPage(this.activity, (String) obj, (JSONObject) obj2);
    }
}
