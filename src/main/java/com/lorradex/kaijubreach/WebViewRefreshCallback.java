/*
 * Lets one WebViewActivity act as both a camera-permission result callback and a
 * SwipeRefreshLayout scroll check. onResult unboxes a Boolean for onCameraPermissionResult.
 */
package com.lorradex.kaijubreach;

import androidx.activity.result.ActivityResultCallback;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class WebViewRefreshCallback implements ActivityResultCallback, SwipeRefreshLayout.OnChildScrollUpCallback {
    public final WebViewActivity activity;

    public WebViewRefreshCallback(WebViewActivity webViewActivity) {
        this.activity = webViewActivity;
    }

    @Override
    public final void onResult(Object obj) {
        boolean booleanValue = ((Boolean) obj).booleanValue();
        WebViewActivity.onCameraPermissionResult(this.activity, booleanValue);
    }

    @Override
    public final boolean canChildScrollUp(SwipeRefreshLayout swipeRefreshLayout, View view) {
        // SwipeRefreshLayout reads a true result as the child still being able to scroll up, and
        // then does not start a refresh.
        return WebViewActivity.canChildScrollUp(this.activity, swipeRefreshLayout, view);
    }
}
