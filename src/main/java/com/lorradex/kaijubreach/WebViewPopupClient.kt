/*
 * Serves popup windows. Resource loads go through the main WebView client's interception, so
 * popups share its handling. A main-frame PDF link opens in the activity's PDF viewer. A blob URL
 * is downloaded through the androidApi bridge under a timestamped name. Anything else goes to the
 * activity's external navigation handler, whose boolean is returned. A popup whose first
 * navigation was handled elsewhere is closed afterwards.
 */
package com.lorradex.kaijubreach

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

internal class WebViewPopupClient(
    private val activity: WebViewActivity,
) : WebViewClient() {

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? = activity.mainWebViewClient.shouldInterceptRequest(view, request)

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean {
        val uri = request?.url
        val handled =
            if (request != null && request.isForMainFrame && PdfActivity.isPdf(uri)) {
                activity.openPdf(uri!!)
            } else if (uri?.scheme.equals("blob", ignoreCase = true) && view != null) {
                activity.androidApi.downloadBlobUrlIn(
                    view,
                    PopupDownloadBridge.NAME,
                    uri.toString(),
                    "export_${System.currentTimeMillis()}",
                    "application/octet-stream",
                )
                true
            } else {
                activity.handleExternalNavigation(uri)
            }
        // Blob downloads keep the popup open, since the download runs inside that view.
        val blobDownload = uri?.scheme.equals("blob", ignoreCase = true)
        // A popup that handed its first navigation elsewhere has nothing to show, so it is closed.
        if (handled && !blobDownload && view != null && view.copyBackForwardList().size == 0) {
            // Closing is posted so it happens after this callback returns.
            view.post { closePopupIfShown(activity, view) }
        }
        return handled
    }

    companion object {
        @JvmStatic
        fun closePopupIfShown(activity: WebViewActivity, view: WebView?) {
            // Identity comparison ensures only the popup currently held by the activity is closed.
            if (activity.popupWebView === view) {
                activity.closePopupWebView()
            }
        }
    }
}
