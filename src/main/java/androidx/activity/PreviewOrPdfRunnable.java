/*
 * Runs deferred actions that each need two operands. run() switches on kind, casts target and arg
 * to the types that branch needs, and passes them to one call. Kinds 0 through 8 are listed, and
 * any other value is treated as a failed print write. The two PdfView branches read the view's
 * cancelled and controlsShown flags at run time, not when the task was built, and act only when
 * the flag is false.
 */
package androidx.activity;

import android.graphics.Typeface;
import android.print.PrintDocumentAdapter;
import android.view.View;
import android.widget.LinearLayout;

import androidx.camera.core.SurfaceOutput;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.processing.SurfaceProcessorWithExecutor;
import androidx.core.content.res.ResourcesCompat;

import app.palette.PdfView;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.common.util.concurrent.ListenableFuture;
import com.lorradex.kaijubreach.AdMobBridge;
import com.lorradex.kaijubreach.WebViewActivity;
import com.lorradex.kaijubreach.FrontCaptureCallback;

import kotlin.Pair;

public final class PreviewOrPdfRunnable implements Runnable {
    /**
     * Argument order is kind, target, arg, and the required types of both objects depend entirely
     * on kind.
     */
    public PreviewOrPdfRunnable(final int kind, final Object target, final Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ((ComponentActivity) target)
                        .addObserverForBackInvoker((OnBackPressedDispatcher) arg);
                break;
            }
            case 1: {
                SurfaceRequest.a(
                        (SurfaceRequest.TransformationInfoListener) target,
                        (SurfaceRequest.TransformationInfo) arg
                );
                break;
            }
            case 2: {
                SurfaceProcessorWithExecutor.a(
                        (SurfaceProcessorWithExecutor) target, (SurfaceOutput) arg
                );
                break;
            }
            case 3: {
                ((AdMobBridge) target).onSdkInitialized((InitializationStatus) arg);
                break;
            }
            case 4: {
                // Here the future is the target and the activity is the argument. Kind 5 uses the
                // opposite order, with the activity as target.
                WebViewActivity.bindCameraPreview((ListenableFuture) target, (WebViewActivity) arg);
                break;
            }
            case 5: {
                FrontCaptureCallback.reportFrontCaptureFailure((WebViewActivity) target, (String) arg);
                break;
            }
            case 6: {
                ((ResourcesCompat.FontCallback) target).onFontRetrieved((Typeface) arg);
                break;
            }
            case 7: {
                PdfView pdfView = (PdfView) target;
                Pair rememberedPageNo = (Pair) arg;
                // A cancelled view skips the whole refresh, so no holder is released, the adapter
                // is not notified and the scroll position is not restored.
                if (!pdfView.cancelled) {
                    // Detail is released on each active holder first, and only then are the
                    // adapter's observers told the data changed.
                    for (Object holder : pdfView.activeHolders) {
                        ((PdfView.PageHolder) holder).releaseDetail();
                    }
                    pdfView.pageAdapter.observable.notifyChanged();
                    // The pair holds the page number first and a float offset second, both read
                    // through Number so any boxed numeric type works. For example, (3, 0.5f) gives
                    // pageNo 3 and y 0.5. Note that scrollToPageFraction takes the fraction before
                    // the page number.
                    int pageNo = ((Number) rememberedPageNo.getFirst()).intValue();
                    float y = ((Number) rememberedPageNo.getSecond()).floatValue();
                    pdfView.scrollToPageFraction(y, pageNo);
                }
                break;
            }
            case 8: {
                PdfView pdfView = (PdfView) target;
                LinearLayout controls = (LinearLayout) arg;
                // The controls are hidden only when controlsShown is false when this task runs, so
                // a show request made after the task was posted keeps them visible. INVISIBLE
                // keeps their layout space.
                if (!pdfView.controlsShown) {
                    controls.setVisibility(View.INVISIBLE);
                }
                break;
            }
            // Any kind not listed, such as 9, reports the exception's message as the write
            // failure. Throwable.getMessage() may return null.
            default: {
                ((PrintDocumentAdapter.WriteResultCallback) target)
                        .onWriteFailed(((Exception) arg).getMessage());
                break;
            }
        }
    }

    public final int kind;
    public final Object target;
    public final Object arg;
}
