package androidx.camera.core;

import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.activity.ComponentActivity;
import androidx.camera.core.impl.LiveDataObservable;

import app.palette.ErrorReporter;

import com.google.android.material.button.MaterialButton;
import com.lorradex.kaijubreach.WebViewActivity;
import com.lorradex.kaijubreach.WebViewPopupClient;

import concurrent.FutureAdapter;

/**
 * Dispatches on the kind code with a target and one argument.
 */
public final class PopupOrErrorRunnable implements Runnable {
    public PopupOrErrorRunnable(final int kind, final Object target, final Object arg) {
        this.s = kind;
        this.t = target;
        this.u = arg;
    }

    @Override
    public final void run() {
        switch (s) {
            case 0: {
                ImageAnalysis.b((SafeCloseImageReaderProxy) t, (SafeCloseImageReaderProxy) u);
                break;
            }
            case 1: {
                LiveDataObservable.c((LiveDataObservable) t, (FutureAdapter.Resolver) u);
                break;
            }
            case 2: {
                MaterialButton button = (MaterialButton) t;
                ((Runnable) u).run();
                LinearLayout.LayoutParams savedParams = button.U;
                if (savedParams != null) {
                    button.setLayoutParams(savedParams);
                    button.U = null;
                    button.R = -2.14748365E9F;
                }
                button.requestLayout();
                break;
            }
            case 3: {
                WebViewPopupClient.closePopupIfShown((WebViewActivity) t, (WebView) u);
                break;
            }
            // Every other kind reports the exception against the activity.
            default: {
                ErrorReporter.report((ComponentActivity) t, (Exception) u);
                break;
            }
        }
    }

    public final int s;
    public final Object t;
    public final Object u;
}
