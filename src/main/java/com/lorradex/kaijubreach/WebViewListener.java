/*
 * Connects one WebViewActivity to permission results and inset dispatch. In onResult, kind 0
 * unboxes a single Boolean grant for onPermissionResult, and any other kind passes a Map of
 * results to onPermissionsResult. onApplyWindowInsets ignores kind and returns what
 * applyWindowInsets returns for the view.
 */
package com.lorradex.kaijubreach;

import androidx.activity.result.ActivityResultCallback;

import android.view.View;

import java.util.Map;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class WebViewListener implements ActivityResultCallback, OnApplyWindowInsetsListener {
    public final WebViewActivity activity;
    public final int kind;

    public WebViewListener(WebViewActivity webViewActivity, int kind) {
        this.kind = kind;
        this.activity = webViewActivity;
    }

    @Override
    public final void onResult(Object obj) {
        switch (this.kind) {
            case 0:
                // booleanValue throws NullPointerException if the result is null.
                WebViewActivity.onPermissionResult(this.activity, ((Boolean) obj).booleanValue());
                return;
            default:
                WebViewActivity.onPermissionsResult(this.activity, (Map) obj);
                return;
        }
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        return WebViewActivity.applyWindowInsets(this.activity, view, windowInsets);
    }
}
