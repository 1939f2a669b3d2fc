package androidx.activity;

import android.graphics.Typeface;
import android.print.PrintDocumentAdapter;
import android.view.View;
import android.widget.LinearLayout;

import androidx.camera.core.SurfaceOutput;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.processing.SurfaceProcessorWithExecutor;

import app.palette.PdfView;

import capture.CameraSession;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.lorradex.kaijubreach.AdMobBridge;
import com.lorradex.kaijubreach.WebViewActivity;
import com.lorradex.kaijubreach.FrontCaptureCallback;

import fonts.FontLoader;

import kotlin.Pair;

/**
 * Dispatches on the kind code with a target and one argument, each cast to the type that kind
 * expects.
 */
public final class p_2 implements Runnable {
    public p_2(final int kind, final Object target, final Object arg) {
        this.s = kind;
        this.t = target;
        this.u = arg;
    }

    @Override
    public final void run() {
        switch (s) {
            case 0: {
                ((ComponentActivity) t)
                        .addObserverForBackInvoker((OnBackPressedDispatcher) u);
                break;
            }
            case 1: {
                SurfaceRequest.a(
                        (SurfaceRequest.TransformationInfoListener) t,
                        (SurfaceRequest.TransformationInfo) u
                );
                break;
            }
            case 2: {
                SurfaceProcessorWithExecutor.a(
                        (SurfaceProcessorWithExecutor) t, (SurfaceOutput) u
                );
                break;
            }
            case 3: {
                ((AdMobBridge) t).onSdkInitialized((InitializationStatus) u);
                break;
            }
            case 4: {
                WebViewActivity.bindCameraPreview((CameraSession) t, (WebViewActivity) u);
                break;
            }
            case 5: {
                FrontCaptureCallback.reportFrontCaptureFailure((WebViewActivity) t, (String) u);
                break;
            }
            case 6: {
                ((FontLoader.Listener) t).deliver((Typeface) u);
                break;
            }
            case 7: {
                PdfView pdfView = (PdfView) t;
                Pair rememberedPageNo = (Pair) u;
                // A cancelled view skips the whole refresh.
                if (!pdfView.cancelled) {
                    // Each holder's detail is released before the adapter reports the change, and
                    // only then is the remembered position restored.
                    for (Object holder : pdfView.activeHolders) {
                        ((PdfView.PageHolder) holder).releaseDetail();
                    }
                    pdfView.pageAdapter.observable.notifyChanged();
                    // The pair holds the page number first and the fraction second, while
                    // scrollPageMap takes the fraction first. For example, (3, 0.5f)
                    // becomes scrollPageMap(0.5f, 3).
                    int pageNo = ((Number) rememberedPageNo.getFirst()).intValue();
                    float y = ((Number) rememberedPageNo.getSecond()).floatValue();
                    pdfView.scrollPageMap(y, pageNo);
                }
                break;
            }
            case 8: {
                PdfView pdfView = (PdfView) t;
                LinearLayout controls = (LinearLayout) u;
                // The controls are hidden only when they are not marked as shown. INVISIBLE keeps
                // the space they take in the layout.
                if (!pdfView.controlsShown) {
                    controls.setVisibility(View.INVISIBLE);
                }
                break;
            }
            // Every other kind reports a write failure carrying the exception's message, which may
            // be null.
            default: {
                ((PrintDocumentAdapter.WriteResultCallback) t)
                        .onWriteFailed(((Exception) u).getMessage());
                break;
            }
        }
    }

    public final int s;
    public final Object t;
    public final Object u;
}
