/*
 * Connects the WebView's browser-chrome events to the owning activity. It drives the load progress
 * bar, logs JavaScript console output, and maps web camera, microphone and location requests onto
 * Android runtime permission launchers. It also moves full-screen video into the root layout,
 * hands popup windows to the activity, and builds the file picker intent. All shared state lives
 * on the activity: pending geolocation origin and callback, pending web permission request, file
 * path callback, capture file and custom video view. Each pending item is stored on the activity
 * before its launcher is started, so whoever handles the launcher result can answer it.
 */
package com.lorradex.kaijubreach

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

internal class WebViewChromeClient(
    private val activity: WebViewActivity,
    private val isUrlMode: Boolean,
    private val settings: WebViewActivity.WebViewSettings,
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // The bar is only touched in URL mode with the loading indicator enabled. For example,
        // progress 42 shows the bar at 42, and progress 100 hides it with GONE.
        if (isUrlMode) {
            if (activity.displayConfig.loadingIndicator) {
                if (newProgress < 100) {
                    activity.progressBar.visibility = View.VISIBLE
                    activity.progressBar.progress = newProgress
                } else {
                    activity.progressBar.visibility = View.GONE
                }
            }
        }
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        consoleMessage?.let {
            val source = it.messageLevel()
            val sourceId = it.sourceId()
            val lineNumber = it.lineNumber()
            val message = it.message()
            Log.d("WebViewActivity", "JS console [$source] $sourceId:$lineNumber - $message")
        }
        // Logging does not consume the message; the base implementation's result is returned
        // unchanged.
        return super.onConsoleMessage(consoleMessage)
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        // The request may arrive off the main thread, and dispatching it can start a permission
        // launcher, so it is moved onto the UI thread.
        activity.runOnUiThread { dispatchPermissionRequest(request, activity) }
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String?,
        callback: GeolocationPermissions.Callback?,
    ) {
        callback ?: return
        val locationPermissionsDeclared = activity.isLocationPermissionDeclared()
        // Decision order: deny when geolocation is disabled. Otherwise grant if permission is
        // already held. Deny if nothing is declared to ask for. Otherwise prompt. Every answer
        // passes retain = false, so nothing is remembered for the origin.
        if (!settings.geolocationEnabled) {
            callback.invoke(origin, false, false)
            return
        }
        if (activity.hasLocationPermission()) {
            callback.invoke(origin, true, false)
            return
        }
        if (!locationPermissionsDeclared) {
            callback.invoke(origin, false, false)
            return
        }
        // Only one geolocation prompt can be pending, so an older unanswered callback is denied
        // before it is overwritten.
        activity.pendingGeolocationCallback?.invoke(activity.pendingGeolocationOrigin, false, false)
        activity.pendingGeolocationOrigin = origin
        activity.pendingGeolocationCallback = callback
        try {
            activity.geolocationPermissionLauncher.launch(
                activity.declaredLocationPermissions().toTypedArray(),
            )
        } catch (error: Exception) {
            // If the launcher throws, the pending fields are cleared first, so a later result
            // cannot answer this callback twice.
            Log.e("WebViewActivity", "Geolocation permission request failed", error)
            activity.pendingGeolocationOrigin = null
            activity.pendingGeolocationCallback = null
            callback.invoke(origin, false, false)
        }
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // Only one custom view is shown at a time; a second request is dismissed at once through
        // its own callback.
        if (activity.customVideoView != null) {
            callback?.onCustomViewHidden()
            return
        }

        activity.customVideoView = view
        activity.customViewCallback = callback

        val rootLayout = activity.findViewById<FrameLayout>(R.id.root_layout)
        val mainContent = activity.findViewById<View>(R.id.main_content_container)

        // INVISIBLE rather than GONE keeps the main content's layout intact while the video covers
        // it.
        mainContent.visibility = View.INVISIBLE
        if (view != null) {
            view.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            rootLayout.addView(view)
        }

        // Full-screen video: hide the system bars, let a swipe bring them back briefly.
        val window = activity.window
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Scrims are redrawn from the last cached insets because hiding the bars does not by
        // itself deliver new ones here.
        activity.applySystemBarScrims(activity.lastTopBarInset, activity.lastBottomBarInset)
    }

    override fun onHideCustomView() {
        activity.hideCustomView()
    }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // The activity's boolean tells the WebView whether a new window will be supplied through
        // resultMsg.
        return activity.attachPopupWindow(isUserGesture, resultMsg)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri?>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // A still-pending chooser callback is answered with null before it is replaced, so no
        // earlier request is left waiting.
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = filePathCallback

        val acceptTypes = fileChooserParams?.acceptTypes
            ?.filter { it.isNotBlank() }
            .orEmpty()
        // Accept entries are either file extensions (".json") or MIME types ("image/*").
        val mimeTypes = buildList {
            acceptTypes.forEach { type ->
                val normalized = type.trim().lowercase()
                when {
                    normalized.startsWith(".") -> {
                        val extension = normalized.removePrefix(".")
                        val mimeType = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(extension)
                        when {
                            mimeType != null -> add(mimeType)
                            extension == "json" -> add("application/json")
                            else -> add("*/*")
                        }
                    }
                    normalized.contains("/") -> add(normalized)
                }
            }
        }

        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            when {
                mimeTypes.isEmpty() -> type = "*/*"
                mimeTypes.size == 1 -> type = mimeTypes.first()
                else -> {
                    type = "*/*"
                    putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
                }
            }
            putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE,
                fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE
            )
        }

        // A capture URI is prepared only when shouldOfferCameraCapture accepts the collected
        // types; otherwise no camera option is added.
        val captureUri = if (shouldOfferCameraCapture(mimeTypes)) {
            activity.prepareWebCaptureUri()
        } else {
            null
        }

        val chooserIntent = Intent.createChooser(intent, "Choose file").apply {
            if (captureUri != null) {
                // The camera intent is offered as an extra chooser entry. The grant flags let the
                // camera app write the photo to the prepared URI.
                val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                    putExtra(MediaStore.EXTRA_OUTPUT, captureUri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                }
                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(captureIntent))
            }
        }
        // Returning true tells the WebView the callback will be answered later. On a launch
        // failure the capture file and callback are reset, the callback gets null, and false is
        // returned.
        return try {
            activity.fileChooserLauncher.launch(chooserIntent)
            true
        } catch (error: Exception) {
            Log.e("WebViewActivity", "File chooser launch failed", error)
            activity.pendingWebCaptureFile = null
            activity.filePathCallback?.onReceiveValue(null)
            activity.filePathCallback = null
            false
        }
    }

    companion object {
        /**
         * Only video and audio capture map to CAMERA and RECORD_AUDIO; any other resource adds no
         * permission.
         */
        fun dispatchPermissionRequest(request: PermissionRequest?, activity: WebViewActivity) {
            request ?: return
            val requestedResources = request.resources
            val requiredPermissions = requestedResources.mapNotNull { resource ->
                when (resource) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                    else -> null
                }
            }

            val missingPermissions = requiredPermissions.filter {
                ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
            }
            when {
                // When some permission is missing, the request is parked on the activity for the
                // launcher's result. Otherwise every requested resource is granted at once,
                // including unmapped ones.
                missingPermissions.isNotEmpty() -> {
                    activity.pendingWebPermissionRequest = request
                    activity.webPermissionLauncher.launch(missingPermissions.toTypedArray())
                }
                else -> request.grant(request.resources)
            }
        }
    }
}
