package androidx.camera.core;

import android.webkit.WebView;

import com.lorradex.kaijubreach.AndroidAPI;
import com.lorradex.kaijubreach.WebViewActivity;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * The kind code comes last in the constructor, after the three objects. The role of each object
 * changes with the kind.
 */
public final class PhotoDeliveryRunnable implements Runnable {
    public PhotoDeliveryRunnable(final Object target,
               final Object arg1,
               final Object arg2,
               final int kind) {
        this.s = kind;
        this.t = target;
        this.u = arg1;
        this.v = arg2;
    }

    @Override
    public final void run() {
        switch (s) {
            case 0: {
                ImageCapture.d(
                        (ImageCapture) t,
                        (Executor) u,
                        (ImageCapture.OnImageCapturedCallback) v
                );
                break;
            }
            case 1: {
                ((AndroidAPI) t).getAudioFileBase64(
                        (String) u,
                        (String) v
                );
                break;
            }
            case 2: {
                // For kind 2 the WebView is the target and AndroidAPI is the first argument, the
                // reverse of kind 1.
                AndroidAPI.downloadBlobUrlInAction(
                        (WebView) t,
                        (AndroidAPI) u,
                        (String) v
                );
                break;
            }
            // Every other kind expects a File, an activity and a string, in that order.
            default: {
                WebViewActivity.deliverCapturedPhoto(
                        (File) t,
                        (WebViewActivity) u,
                        (String) v
                );
                break;
            }
        }
    }

    public final int s;
    public final Object t;
    public final Object u;
    public final Object v;
}
