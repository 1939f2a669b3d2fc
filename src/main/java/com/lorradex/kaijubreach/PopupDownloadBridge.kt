/*
 * Gives JavaScript in a WebView download callbacks under the name NAME. Data URIs and blob results
 * go to the activity's downloadDataUri, while blob URLs and blob errors are passed to api, with
 * target and NAME for the blob case.
 */
package com.lorradex.kaijubreach

import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONException

class PopupDownloadBridge(
    private val activity: WebViewActivity,
    private val api: AndroidAPI,
    private val target: WebView,
) {
    @JavascriptInterface
    fun downloadDataUri(dataUri: String, fileName: String, mimeType: String) {
        activity.downloadDataUri(dataUri, fileName, mimeType)
    }

    @JavascriptInterface
    fun downloadBlobUrl(blobUrl: String, fileName: String, mimeType: String) {
        api.downloadBlobUrlIn(target, NAME, blobUrl, fileName, mimeType)
    }

    @JavascriptInterface
    fun onBlobDownloaded(dataUrl: String, fileName: String, mimeType: String) {
        activity.downloadDataUri(dataUrl, fileName, mimeType)
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun onBlobDownloadError(message: String) {
        api.onBlobDownloadError(message)
    }

    companion object {
        const val NAME = "LorraDexDownloads"
    }
}
