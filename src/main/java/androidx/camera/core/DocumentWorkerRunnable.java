package androidx.camera.core;

import android.net.Uri;

import com.lorradex.kaijubreach.AndroidAPI;
import com.lorradex.kaijubreach.WebViewActivity;

import java.util.concurrent.Executor;

/**
 * The kind code comes last in the constructor, and each kind casts the four objects differently.
 */
public final class DocumentWorkerRunnable implements Runnable {
    public DocumentWorkerRunnable(final Object target,
             final Object arg1,
             final Object arg2,
             final Object arg3,
             final int kind) {
        this.s = kind;
        this.t = target;
        this.u = arg1;
        this.v = arg2;
        this.w = arg3;
    }

    @Override
    public final void run() {
        switch (s) {
            case 0: {
                ImageCapture.e(
                        (ImageCapture) t,
                        (ImageCapture.OutputFileOptions) u,
                        (Executor) v,
                        (ImageCapture.OnImageSavedCallback) w
                );
                break;
            }
            case 1: {
                // Kind 1 swaps the first two: the string arrives as the target and AndroidAPI as
                // the first argument.
                ((AndroidAPI) u).shareFileFromBase64(
                        (String) t,
                        (String) v,
                        (String) w
                );
                break;
            }
            // Every other kind expects the activity as the target, followed by a Uri and two
            // strings.
            default: {
                WebViewActivity.onUriSelected(
                        (WebViewActivity) t,
                        (Uri) u,
                        (String) v,
                        (String) w
                );
                break;
            }
        }
    }

    public final int s;
    public final Object t;
    public final Object u;
    public final Object v;
    public final Object w;
}
