package com.lorradex.kaijubreach

import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Save callback for a front-camera capture. Unbinds the camera and hands the
 * saved photo to the page, or reports the failure and removes the file.
 *
 * `provider` is a [Ref.ObjectRef] holding the `ProcessCameraProvider` that
 * [WebViewActivity.unbindCamera] releases.
 */
internal class FrontCaptureCallback(
    private val webViewActivity: WebViewActivity,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val callbackId: String,
    private val file: File,
) : ImageCapture.OnImageSavedCallback {
    /**
     * Release the camera before handing the file to the page, so the capture use case is unbound
     * whether or not delivery succeeds.
     */
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        webViewActivity.unbindCamera(provider.element)
        webViewActivity.deliverPhotoFile(callbackId, file)
    }
    override fun onError(exception: ImageCaptureException) {
        Log.e("WebViewActivity", "Front camera capture failed", exception)
        webViewActivity.unbindCamera(provider.element)
        // runCatching keeps a failed delete from skipping the page report below.
        runCatching { file.delete() }
        // onCameraResult is posted to the UI thread, not called on whichever thread delivers this
        // callback.
        webViewActivity.runOnUiThread { reportFrontCaptureFailure(webViewActivity, callbackId) }
    }
    companion object {
        /** Report a failed front capture to the page. */
        @JvmStatic
        fun reportFrontCaptureFailure(webViewActivity: WebViewActivity, callbackId: String) {
            webViewActivity.androidApi.onCameraResult(
                callbackId,
                false,
                null,
                "front_capture_failed",
            )
        }
    }
}
