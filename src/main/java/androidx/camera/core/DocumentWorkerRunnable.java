/*
 * Dispatches three four-operand actions by kind: saving a captured image to a file (0), sharing a
 * base64-encoded file (1), and handing a selected Uri to the activity (any other value). Each
 * branch casts the four stored objects to the types its call needs.
 */
package androidx.camera.core;

import android.net.Uri;

import com.lorradex.kaijubreach.AndroidAPI;
import com.lorradex.kaijubreach.WebViewActivity;

import java.util.concurrent.Executor;

public final class DocumentWorkerRunnable implements Runnable {
    /**
     * The parameter order is target, arg1, arg2, arg3 and then kind. This puts kind last, unlike
     * the kind-first constructors of the single- and two-operand runnables.
     */
    public DocumentWorkerRunnable(final Object target,
             final Object arg1,
             final Object arg2,
             final Object arg3,
             final int kind) {
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ImageCapture.e(
                        (ImageCapture) target,
                        (ImageCapture.OutputFileOptions) arg1,
                        (Executor) arg2,
                        (ImageCapture.OnImageSavedCallback) arg3
                );
                break;
            }
            case 1: {
                ((AndroidAPI) arg1).shareFileFromBase64(
                        (String) target,
                        (String) arg2,
                        (String) arg3
                );
                break;
            }
            // Every kind other than 0 and 1 ends up here, so target must be a WebViewActivity and
            // arg1 a Uri.
            default: {
                WebViewActivity.onUriSelected(
                        (WebViewActivity) target,
                        (Uri) arg1,
                        (String) arg2,
                        (String) arg3
                );
                break;
            }
        }
    }

    public final int kind;
    public final Object target;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
}
