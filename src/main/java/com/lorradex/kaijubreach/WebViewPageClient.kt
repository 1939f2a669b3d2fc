package com.lorradex.kaijubreach

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

internal class WebViewPageClient(
    private val webViewActivity: WebViewActivity,
    private val isUrlMode: Boolean,
    private val isLocalMode: Boolean,
) : WebViewClient() {
    override fun doUpdateVisitedHistory(
        view: WebView?,
        url: String?,
        isReload: Boolean,
    ) {
        super.doUpdateVisitedHistory(view, url, isReload)
        // History navigation (back/forward, pushState) also changes the
        // main-frame URL; keep the bridge gate in sync with it.
        webViewActivity.bridgeGate.onMainFrameUrl(url)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        webViewActivity.pageLoadFinished = true
        webViewActivity.pageLoadHandler.removeCallbacks(webViewActivity.pageLoadTimeoutRunnable)
        webViewActivity.progressBar.visibility = View.GONE

        // Splash: keep visible for the remainder of the configured hold time
        // (splashDuration seconds, counted from when the splash first showed)
        // so the minimum-display window is honored even when the page loads
        // instantly. splashDuration is clamped to 1..15 seconds.
        if (webViewActivity.displayConfig.hasSplash) {
            // splashDuration 3 gives holdMs 3000. If 1200 ms have passed since splashStartTime,
            // delay is 1800; after 5000 ms, remaining is -2000 and delay is 0. A setting of 0
            // holds 1 s and 30 holds 15 s.
            val holdMs = webViewActivity.displayConfig.splashDuration.coerceIn(1, 15) * 1000L
            val remainingMs = holdMs - (System.currentTimeMillis() - webViewActivity.splashStartTime)
            val delay = remainingMs.coerceAtLeast(0)
            // Cancel any earlier pending dismiss so that repeated onPageFinished calls leave only
            // one scheduled hideSplash.
            webViewActivity.splashDismissRunnable?.let { webViewActivity.splashHandler.removeCallbacks(it) }
            webViewActivity.splashDismissRunnable = Runnable { webViewActivity.hideSplash() }
            webViewActivity.splashHandler.postDelayed(webViewActivity.splashDismissRunnable!!, delay)
        } else {
            webViewActivity.hideSplash()
        }

        webViewActivity.swipeRefreshLayout.isRefreshing = false

        // Page loaded while online: close a no-internet dialog that is still showing
        if (!webViewActivity.lastPageLoadFailed && webViewActivity.isNetworkConnected()) {
            // The reference is cleared only when the dialog was actually showing; a hidden dialog
            // instance is kept.
            webViewActivity.noInternetDialog?.apply {
                if (isShowing) {
                    dismiss()
                    webViewActivity.noInternetDialog = null
                }
            }
        }

        // Hand a pending deep link to JS now that the page is loaded.
        webViewActivity.emitDeepLink()

        // Re-inject the cleartext passthrough interceptor and the Blob
        // download interceptor; both were injected in onPageStarted as well.
        webViewActivity.injectCleartextInterceptor()
        webViewActivity.injectBlobDownloadInterceptor()

        // Route JavaScript window.print() to AndroidAPI.printPage()
        view?.evaluateJavascript(PRINT_INTERCEPTOR_SCRIPT, null)

        // Web API shim script.
        view?.evaluateJavascript(WEB_API_SHIM_SCRIPT, null)

        // Pull-to-refresh guard script, URL mode only.
        if (isUrlMode && webViewActivity.displayConfig.pullToRefresh) {
            view?.evaluateJavascript(PULL_REFRESH_GUARD_SCRIPT, null)
        }

        // Pause page audio while the app is in the background, when configured.
        if (webViewActivity.displayConfig.pauseAudioInBackground) {
            view?.evaluateJavascript(BACKGROUND_AUDIO_SCRIPT, null)
            // Already in the background: apply it to this page right away.
            if (webViewActivity.inBackground) {
                view?.evaluateJavascript(webViewActivity.backgroundAudioCall(true), null)
            }
        }

        // AdMob: tell the bridge the page loaded, if the bridge was set up.
        val adMobBridge = try {
            webViewActivity.adMobBridge
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        adMobBridge?.onPageLoaded()

        Log.d("WebViewActivity", "WebView page finished: $url")
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Main-frame navigation starting: track its URL in the bridge gate.
        webViewActivity.bridgeGate.onMainFrameUrl(url)
        // Reset the WebView background to the current web background colour.
        view?.setBackgroundColor(webViewActivity.currentWebBgColor)
        // Reset per-navigation state; onReceivedError may set lastPageLoadFailed again before
        // onPageFinished reads it.
        webViewActivity.pageLoadFinished = false
        webViewActivity.lastPageLoadFailed = false

        // Inject the cleartext passthrough interceptor on page-started too.
        webViewActivity.injectCleartextInterceptor()

        // Inject the Blob download interceptor on page-started too.
        webViewActivity.injectBlobDownloadInterceptor()

        // LoadingIndicator: show the progress bar when web content starts loading.
        // only for URL mode.
        if (isUrlMode && webViewActivity.displayConfig.loadingIndicator) {
            webViewActivity.progressBar.visibility = View.VISIBLE
            webViewActivity.progressBar.progress = 10
        } else {
            webViewActivity.progressBar.visibility = View.GONE
        }

        // Drop any pending timeout first so only one 20 s timer runs per navigation;
        // onPageFinished cancels it.
        webViewActivity.pageLoadHandler.removeCallbacks(webViewActivity.pageLoadTimeoutRunnable)
        // Run the page-load timeout if onPageFinished hasn't come within 20s
        webViewActivity.pageLoadHandler.postDelayed(webViewActivity.pageLoadTimeoutRunnable, PAGE_LOAD_TIMEOUT_MS)

        Log.d("WebViewActivity", "WebView page started: $url")
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        Log.d("WebViewActivity", "WebView error on ${request?.url}: ${error?.description} (${error?.errorCode})")

        // Only handle main frame errors as we don't want to interrupt if sub-resource loads fail
        if (request?.isForMainFrame == true) {
            webViewActivity.swipeRefreshLayout.isRefreshing = false
            webViewActivity.lastPageLoadFailed = true

            if (isUrlMode && webViewActivity.displayConfig.noInternetDialog) {
                webViewActivity.showNoInternetDialog()
            } else {
                webViewActivity.onPageLoadFailed(webViewActivity.getString(R.string.error_page_load, error?.description ?: ""))
            }
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, errorResponse)
        Log.d("WebViewActivity", "WebView HTTP error on ${request?.url}: ${errorResponse?.statusCode}")

        // HTTP error statuses only fail the page outside URL mode; in URL mode the server's own
        // error page stays visible.
        if (request?.isForMainFrame == true && !isUrlMode) {
            webViewActivity.onPageLoadFailed(webViewActivity.getString(R.string.error_server, errorResponse?.statusCode?.toString() ?: ""))
        }
    }

    // Local-asset routes are served first in local mode; http URLs and the
    // proxy subpath go through the cleartext passthrough proxy.
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?,
    ): WebResourceResponse? {
        val uri = request?.url ?: return super.shouldInterceptRequest(view, request)
        // Local-asset route (asset-server URLs like
        // https://appassets.androidplatform.net/assets/...)
        if (isLocalMode) {
            // In local mode the first route whose authority matches and whose pathPrefix starts
            // the path is used. With no match, or with no assetLoader, this is null and the
            // request falls through to the proxy checks.
            val pathPrefixRouteOrNull = webViewActivity.assetLoader?.let { assetLoader ->
                assetLoader.pathMatchers.firstNotNullOfOrNull { route ->
                    val authority = route.authority
                    val pathPrefix = route.pathPrefix
                    // Only https requests are served from the asset routes.
                    if (
                        uri.scheme == "https" &&
                        uri.authority == authority &&
                        uri.path.startsWith(pathPrefix)
                    ) {
                        route
                    } else {
                        null
                    }
                }?.let { route ->
                    val originalResponse = route.handler.handle(uri.path.replaceFirst(Regex(route.pathPrefix), ""))
                    // Inject the interceptor scripts into HTML served by the
                    // asset handler so they are in place before page scripts run.
                    if (originalResponse != null) {
                        val path = uri.path ?: ""
                        // A response counts as HTML if its mime type says so, the path ends in
                        // .html or "/", or the path is exactly "/assets/www".
                        if (originalResponse.mimeType?.contains("html", ignoreCase = true) == true ||
                            path.endsWith(".html", ignoreCase = true) ||
                            path.endsWith("/") ||
                            path == "/assets/www"
                        ) {
                            // This return leaves shouldInterceptRequest directly with the injected
                            // or fallback response. With no data stream, the handler's response is
                            // returned unchanged.
                            originalResponse.data?.let { stream ->
                                return try {
                                    val injectedScript = "\n<script>\n" + CLEARTEXT_INTERCEPTOR_SCRIPT + "\n" +
                                        DOWNLOAD_INTERCEPTOR_SCRIPT +
                                        "\n" + PRINT_INTERCEPTOR_SCRIPT + "\n" +
                                        WEB_API_SHIM_SCRIPT + "\n</script>\n"
                                    val injectedStream = HtmlScriptInjector.inject(stream, injectedScript)
                                    val headers = originalResponse.responseHeaders?.toMutableMap()
                                        ?: mutableMapOf()
                                    // no-store keeps a cached copy from being served instead of
                                    // the page with its scripts injected.
                                    headers["Cache-Control"] = "no-cache, no-store, must-revalidate"

                                    // WebResourceResponse throws for status codes in 300..399 or
                                    // outside 100..599, so those are replaced with 200.
                                    WebResourceResponse(
                                        "text/html",
                                        "UTF-8",
                                        originalResponse.statusCode.takeIf { it in 100..299 || it in 400..599 }
                                            ?: 200,
                                        originalResponse.reasonPhrase ?: "OK",
                                        headers,
                                        injectedStream,
                                    )
                                } catch (e: Exception) {
                                    Log.e("WebViewActivity", "Failed to inject cleartext script into HTML: " + e.message, e)
                                    // Fallback: serve the page straight from assets
                                    try {
                                        // "/assets/www/game/index.html" becomes
                                        // "www/game/index.html" after "/assets/", then
                                        // "game/index.html" once "www/" is stripped, and is
                                        // reopened as "www/game/index.html". "/assets/www/" strips
                                        // to blank and opens "www/index.html".
                                        val originalPath = (uri?.path ?: path).substringAfter("/assets/", uri?.path ?: path)
                                        val strippedPath = originalPath.removePrefix("www/").removePrefix("/")
                                        val finalPath = "www/" + strippedPath.ifBlank { "index.html" }
                                        val fallbackStream = webViewActivity.assets.open(finalPath)
                                        WebResourceResponse("text/html", "UTF-8", 200, "OK", null, fallbackStream)
                                    } catch (ex: Exception) {
                                        // If the asset cannot be opened either, the handler's
                                        // response is served without injection.
                                        originalResponse
                                    }
                                }
                            }
                        }
                    }
                    originalResponse
                }
            }
            if (pathPrefixRouteOrNull != null) {
                return pathPrefixRouteOrNull
            }
        }

        val uriPath = uri.path ?: ""
        val uriHost = uri.host?.lowercase() ?: ""
        // Proxy subpath on the asset host: the target URL comes from the
        // "url" query parameter
        val routable = uriHost == TrustedOrigins.LOCAL_HOST &&
            uriPath.startsWith("/__cleartext_proxy__")
        // Direct mode: any http:// URL not belonging to our asset host
        // is intercepted — the original URL is used as-is
        val isHttpHost = uri.scheme?.equals("http", ignoreCase = true) == true &&
            uriHost != TrustedOrigins.LOCAL_HOST
        // Requests that are neither the proxy subpath nor plain http, such as https and other
        // asset-host paths, get default handling.
        if (!routable && !isHttpHost) {
            return super.shouldInterceptRequest(view, request)
        }

        // Proxy subpath: target URL from the "url" param. Direct mode: the URL as-is.
        val targetUrl = if (routable) {
            uri.getQueryParameter("url")
        } else {
            uri.toString()
        }
        // A proxy-subpath request with a missing or blank "url" parameter is not proxied.
        if (targetUrl.isNullOrBlank()) return super.shouldInterceptRequest(view, request)

        // A null result from fetchProxyResource falls back to the WebView's own loading.
        return webViewActivity.fetchProxyResource(targetUrl, request)
            ?: super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url

        // Main-frame navigations to a PDF open in the PDF screen.
        if (request != null && request.isForMainFrame && PdfActivity.isPdf(url)) {
            webViewActivity.openPdf(url!!)
            return true
        }

        // When the URL is handled externally the WebView does not load it, so the bridge gate is
        // only updated for main-frame loads the WebView performs.
        val handled = webViewActivity.handleExternalNavigation(url)
        if (!handled && request != null && request.isForMainFrame) {
            // The WebView loads this main-frame URL itself; update the
            // bridge gate before the new page starts.
            webViewActivity.bridgeGate.onMainFrameUrl(url?.toString())
        }
        return handled
    }
}
