/*
 * Serves one WebViewActivity in two callback roles. As an activity-result callback, kind 0
 * forwards a Uri to onDocumentResult, and any other kind forwards a Map to
 * onPermissionsRequestResult. As a Function1, invoke ignores kind, passes an OnBackPressedCallback
 * to handleBackPress and returns its result.
 */
package com.lorradex.kaijubreach;

import androidx.activity.result.ActivityResultCallback;

import android.net.Uri;

import androidx.activity.OnBackPressedCallback;

import kotlin.jvm.functions.Function1;

import java.util.Map;

public final class WebViewCallback implements ActivityResultCallback, Function1 {
    public final WebViewActivity activity;
    public final int kind;

    public WebViewCallback(WebViewActivity webViewActivity, int kind) {
        this.kind = kind;
        this.activity = webViewActivity;
    }

    @Override
    public void onResult(Object obj) {
        switch (this.kind) {
            case 0:
                WebViewActivity.onDocumentResult(this.activity, (Uri) obj);
                return;
            default:
                WebViewActivity.onPermissionsRequestResult(this.activity, (Map) obj);
                return;
        }
    }

    @Override
    public Object invoke(Object obj) {
        return WebViewActivity.handleBackPress(this.activity, (OnBackPressedCallback) obj);
    }
}
