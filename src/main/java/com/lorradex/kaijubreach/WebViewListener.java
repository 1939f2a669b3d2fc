package com.lorradex.kaijubreach;

import activityresult.ResultCallback;

import android.view.View;

import java.util.Map;

import viewcompat.InsetsListener;
import viewcompat.WindowInsetsWrapper;

/**
 * kind only affects onResult. Kind 0 expects a Boolean from a single permission request and any
 * other value expects a Map of results. Insets handling ignores kind.
 */
public final class WebViewListener implements ResultCallback, InsetsListener {
    public final WebViewActivity activity;
    public final int kind;

    public WebViewListener(WebViewActivity webViewActivity, int i2) {
        this.kind = i2;
        this.activity = webViewActivity;
    }

    @Override
    public final void onResult(Object obj) {
        switch (this.kind) {
            case 0:
                WebViewActivity.onPermissionResult(this.activity, ((Boolean) obj).booleanValue());
                return;
            default:
                WebViewActivity.onPermissionsResult(this.activity, (Map) obj);
                return;
        }
    }

    @Override
    public final WindowInsetsWrapper onApplyWindowInsets(View view, WindowInsetsWrapper windowInsets) {
        return WebViewActivity.applyWindowInsets(this.activity, view, windowInsets);
    }
}
