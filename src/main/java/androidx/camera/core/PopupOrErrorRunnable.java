/*
 * Runs one of five actions chosen by the kind code, casting the target and argument to the types
 * that action needs, so a mismatched pair throws ClassCastException only when run. Kinds 0, 1 and
 * 3 hand both objects to static helpers, kind 2 restores a button's layout, and every other kind
 * reports an exception.
 */
package androidx.camera.core;

import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;
import androidx.camera.core.impl.LiveDataObservable;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import app.palette.ErrorReporter;

import com.google.android.material.button.MaterialButton;
import com.lorradex.kaijubreach.WebViewActivity;
import com.lorradex.kaijubreach.WebViewPopupClient;

/**
 * Dispatches on the kind code with a target and one argument.
 */
public final class PopupOrErrorRunnable implements Runnable {
    public PopupOrErrorRunnable(final int kind, final Object target, final Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ImageAnalysis.b((SafeCloseImageReaderProxy) target, (SafeCloseImageReaderProxy) arg);
                break;
            }
            case 1: {
                LiveDataObservable.c((LiveDataObservable) target, (CallbackToFutureAdapter.Resolver) arg);
                break;
            }
            case 2: {
                MaterialButton button = (MaterialButton) target;
                ((Runnable) arg).run();
                LinearLayout.LayoutParams savedParams = button.U;
                if (savedParams != null) {
                    button.setLayoutParams(savedParams);
                    // U is cleared together with the reset of R, so a later run finds no saved
                    // params and skips the restore.
                    button.U = null;
                    button.R = -2.14748365E9F;
                }
                button.requestLayout();
                break;
            }
            case 3: {
                WebViewPopupClient.closePopupIfShown((WebViewActivity) target, (WebView) arg);
                break;
            }
            // Every other kind reports the exception against the activity.
            default: {
                ErrorReporter.report((ComponentActivity) target, (Exception) arg);
                break;
            }
        }
    }

    public final int kind;
    public final Object target;
    public final Object arg;
}
