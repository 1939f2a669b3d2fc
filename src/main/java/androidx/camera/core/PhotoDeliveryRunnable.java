/*
 * Dispatches four three-operand actions by kind, again with the kind passed last to the
 * constructor. The actions are taking a picture with a capture callback, reading an audio file as
 * base64, downloading a blob URL from a WebView, and, for any other kind, delivering a captured
 * photo file to the activity.
 */
package androidx.camera.core;

import android.webkit.WebView;

import com.lorradex.kaijubreach.AndroidAPI;
import com.lorradex.kaijubreach.WebViewActivity;

import java.io.File;
import java.util.concurrent.Executor;

public final class PhotoDeliveryRunnable implements Runnable {
    public PhotoDeliveryRunnable(final Object target,
               final Object arg1,
               final Object arg2,
               final int kind) {
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ImageCapture.d(
                        (ImageCapture) target,
                        (Executor) arg1,
                        (ImageCapture.OnImageCapturedCallback) arg2
                );
                break;
            }
            case 1: {
                ((AndroidAPI) target).getAudioFileBase64(
                        (String) arg1,
                        (String) arg2
                );
                break;
            }
            case 2: {
                AndroidAPI.downloadBlobUrlInAction(
                        (WebView) target,
                        (AndroidAPI) arg1,
                        (String) arg2
                );
                break;
            }
            default: {
                // Every kind other than 0, 1 and 2 lands here, so target must be a File and arg1 a
                // WebViewActivity.
                WebViewActivity.deliverCapturedPhoto(
                        (File) target,
                        (WebViewActivity) arg1,
                        (String) arg2
                );
                break;
            }
        }
    }

    public final int kind;
    public final Object target;
    public final Object arg1;
    public final Object arg2;
}
