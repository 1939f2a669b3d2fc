/*
 * Runs one of eight two-operand actions chosen by kind. The first seven each pass target and arg
 * to a single call, and the default branch loads a PDF into a PdfView. That load gets the file
 * from a Function0, opens it read-only, stores the descriptor and renderer on the view, and
 * measures the pages up to the first 300. It then posts the result back through the view's
 * handler. Success posts a DocumentReadyTask with the file, the full page count and the ratio
 * table. A failure is logged and posts ScrollStopTask with code 0 instead.
 */
package androidx.camera.core;

import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import androidx.camera.core.imagecapture.TakePictureRequest;
import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import app.palette.DocumentReadyTask;
import app.palette.PdfView;
import app.palette.ScrollStopTask;

import com.google.android.material.button.MaterialButton;
import com.lorradex.kaijubreach.AndroidAPI;
import com.lorradex.kaijubreach.WebViewActivity;

import kotlin.jvm.functions.Function0;

import java.io.File;

import kotlin.jdk7.AutoCloseableKt;

public final class PdfLoadOrSplashRunnable implements Runnable {
    public PdfLoadOrSplashRunnable(final int kind, final Object target, final Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                CameraX.b((CallbackToFutureAdapter.Resolver) arg, (CameraX) target);
                break;
            }
            case 1: {
                MetadataImageReader.a((MetadataImageReader) target, (ImageReaderProxy.OnImageAvailableListener) arg);
                break;
            }
            case 2: {
                TakePictureRequest.b((TakePictureRequest) target, (ImageCapture.OutputFileResults) arg);
                break;
            }
            case 3: {
                DualSurfaceProcessor.f((DualSurfaceProcessor) target, (SurfaceOutput) arg);
                break;
            }
            case 4: {
                ((MaterialButton) target).setIcon((Drawable) arg);
                break;
            }
            case 5: {
                AndroidAPI.emitAction((AndroidAPI) target, (String) arg);
                break;
            }
            case 6: {
                WebViewActivity.hideSplashInView((View) target, (WebViewActivity) arg);
                break;
            }
            default: {
                // Opens the document and records each page's height-to-width ratio.
                PdfView pdfView = (PdfView) arg;
                Exception e;
                try {
                    // The Function0 target supplies the file, so whatever work it does runs on the
                    // thread that executes this task.
                    File file = (File) ((Function0) target).invoke();
                    // The cancelled flag is checked before opening and again before each page. A
                    // cancellation therefore stops the load at the next page boundary by throwing
                    // into the shared failure path.
                    if (pdfView.cancelled) throw new IllegalStateException("cancelled");
                    // The descriptor and renderer are stored on the view before any page is read,
                    // so the view keeps them even if a later step throws.
                    ParcelFileDescriptor pfd = pdfView.descriptor =
                            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    PdfRenderer renderer = new PdfRenderer(pfd);
                    pdfView.renderer = renderer;
                    int count = renderer.getPageCount();
                    // A page count of zero or less takes the failure path instead of posting an
                    // empty document.
                    if (count <= 0) throw new IllegalArgumentException("Empty PDF");
                    SparseArray<Double> ratios = new SparseArray<>();
                    // Only the first 300 pages are measured. For a 450-page file, ratios holds
                    // indexes 0 to 299 while count still reports 450.
                    int limit = Math.min(count, 300);
                    int i = 0;
                    while (i < limit) {
                        if (pdfView.cancelled) throw new IllegalStateException("cancelled");
                        PdfRenderer.Page page = renderer.openPage(i);
                        try {
                            // The ratio is height over width, with the width floored at 1 so a
                            // zero-width page yields its height and never divides by zero. An 842
                            // by 595 page gives about 1.415.
                            double wd = page.getHeight() / (double) Math.max(1, page.getWidth());
                            ratios.put(i, wd);
                        } catch (Throwable th) {
                            // closeFinally closes the page with the failure attached, and then the
                            // failure is rethrown. An Exception then takes the same log-and-stop
                            // route, while a Throwable that is not an Exception leaves run().
                            try {
                                AutoCloseableKt.closeFinally(page, th);
                                throw th;
                            } catch (Exception e2) {
                                e = e2;
                                Log.w("PdfDocumentView", "Cannot open PDF", e);
                                pdfView.handler.post(new ScrollStopTask(pdfView, 0));
                                return;
                            }
                        }
                        // The page is closed before the next one opens, because PdfRenderer allows
                        // only one open page at a time.
                        AutoCloseableKt.closeFinally(page, null);
                        i++;
                    }
                    // The count and ratios reach DocumentReadyTask through the view's handler, so
                    // they are consumed on that handler's thread.
                    pdfView.handler.post(new DocumentReadyTask(pdfView, file, count, ratios));
                    return;
                } catch (Exception ex) {
                    e = ex;
                }
                // Reached for any Exception thrown while getting or opening the file, at a cancel
                // check or at the empty-page check.
                Log.w("PdfDocumentView", "Cannot open PDF", e);
                pdfView.handler.post(new ScrollStopTask(pdfView, 0));
                return;
            }
        }
    }

    /**
     * 0 to 6 select forwarding actions, and every other value selects the PDF load.
     */
    public final int kind;
    public final Object target;
    public final Object arg;
}
