/*
 * One object serves two WebViewActivity callbacks. As an activity result callback it passes the
 * returned Uri to the file picker handler, and as a swipe-to-refresh listener it forwards refresh
 * gestures to the activity.
 */
package com.lorradex.kaijubreach;

import android.net.Uri;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.activity.result.ActivityResultCallback;

public final class WebViewRefreshHandler implements ActivityResultCallback, SwipeRefreshLayout.OnRefreshListener {

    public final WebViewActivity activity;

    public WebViewRefreshHandler(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Object input) {
        WebViewActivity.onFilePickerResult(this.activity, (Uri) input);
    }

    @Override
    public void onRefresh() {
        WebViewActivity.onSwipeRefresh(this.activity);
    }
}
