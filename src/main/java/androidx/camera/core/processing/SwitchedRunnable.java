/*
 * Runs one of eleven actions, chosen by the final kind field and applied to target. Kinds 0 to 9
 * each have their own case, and every other value requests a relayout on a TextInputLayout.
 * Because kind and target are fixed at construction, an instance repeats the same action on every
 * run. target must be the type cast in the chosen case, or run throws ClassCastException. The
 * longer cases load emoji font metadata and report it to a callback, drive side-sheet settling,
 * and release PDF renderers and descriptors.
 */
package androidx.camera.core.processing;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.os.Trace;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.processing.concurrent.DualSurfaceProcessorNode;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.graphics.TypefaceCompatBaseImpl;
import androidx.core.graphics.TypefaceCompatUtil;
import androidx.core.os.TraceLabels;
import androidx.core.provider.FontsContractCompat;
import androidx.customview.widget.ViewDragHelper;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;
import androidx.emoji2.text.MetadataListReader;
import androidx.emoji2.text.MetadataRepo;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.timepicker.TimePickerHelper;
import com.lorradex.kaijubreach.AndroidAPI;

import kotlin.jvm.functions.Function0;

import java.io.File;
import java.nio.MappedByteBuffer;

import app.palette.ImageLoader;
import app.palette.PdfView;

import kotlin.ResultKt;

public final class SwitchedRunnable implements Runnable {
    public final int kind;
    public final Object target;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                SurfaceEdge.b((SurfaceEdge) this.target);
                return;
            case 1:
                DualSurfaceProcessorNode.a((DualSurfaceProcessorNode) this.target);
                return;
            case 2:
                ((ImageCapture.ScreenFlashListener) this.target).onCompleted();
                return;
            case 3:
                {
                    // Case 3 fetches the font, builds a metadata repo from it, and reports success
                    // or failure to the loader's callback, cleaning up after either outcome.
                    FontRequestEmojiCompatConfig.FontRequestMetadataLoader loader = (FontRequestEmojiCompatConfig.FontRequestMetadataLoader) this.target;
                    // If no callback is set at the start, the case returns before fetching
                    // anything and without calling cleanUp.
                    synchronized (loader.mLock) {
                        if (loader.mCallback == null) {
                            return;
                        }
                    }
                    try {
                        // Everything from the fetch to delivery sits in one try, so any Throwable
                        // from the fetch, typeface build, file mapping or metadata read reaches
                        // onFailed and does not escape run.
                        FontsContractCompat.FontInfo fontInfo = loader.retrieveFontInfo();
                        int resultCode = fontInfo.getResultCode();
                        if (resultCode == 2) {
                            synchronized (loader.mLock) {
                            }
                        }
                        // Any nonzero code becomes an exception; a code of 1, for example, yields
                        // the message fetchFonts result is not OK. (1) and is passed to onFailed.
                        if (resultCode != 0) {
                            throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                        }
                        MetadataRepo metadataRepo;
                        try {
                            int traceFlag = androidx.tracing.Trace.flag;
                            // Opens the outer trace section, which is closed once after the repo
                            // is built or in the catch below on failure, so sections stay balanced
                            // on both paths.
                            Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                            Context context = loader.mContext;
                            FontsContractCompat.FontInfo[] fonts = {fontInfo};
                            TypefaceCompatBaseImpl typefaceImpl = TypefaceCompat.sTypefaceCompatImpl;
                            Trace.beginSection(TraceLabels.label("TypefaceCompat.createFromFontInfo"));
                            Typeface typeface;
                            try {
                                // Builds the typeface from a one-element font array with style 0;
                                // the nested trace section closes in finally even if this throws.
                                typeface = typefaceImpl.createFromFontInfo(context, fonts, 0);
                            } finally {
                                Trace.endSection();
                            }
                            // Maps the font file from the result's URI; a null buffer or a null
                            // typeface is reported as Unable to open file.
                            MappedByteBuffer buffer = TypefaceCompatUtil.mmap(loader.mContext, null, fontInfo.getUri());
                            if (buffer == null || typeface == null) {
                                throw new RuntimeException("Unable to open file.");
                            }
                            try {
                                Trace.beginSection("EmojiCompat.MetadataRepo.create");
                                // Pairs the typeface with the metadata read from the mapped
                                // buffer; on failure the create section is closed before the
                                // rethrow.
                                metadataRepo = new MetadataRepo(typeface, MetadataListReader.read(buffer));
                            } catch (Throwable e) {
                                int flag = androidx.tracing.Trace.flag;
                                Trace.endSection();
                                throw e;
                            }
                            Trace.endSection();
                        } catch (Throwable e) {
                            // Closes the buildTypeface section before the failure is reported
                            int flag = androidx.tracing.Trace.flag;
                            Trace.endSection();
                            throw e;
                        }
                        Trace.endSection();
                        // The callback is read again under the lock at delivery, so if it is null
                        // by then the repo is dropped without notice, though cleanUp still runs.
                        synchronized (loader.mLock) {
                            EmojiCompat.MetadataRepoLoaderCallback callback = loader.mCallback;
                            if (callback != null) {
                                callback.onLoaded(metadataRepo);
                            }
                        }
                        loader.cleanUp();
                        return;
                    } catch (Throwable e) {
                        synchronized (loader.mLock) {
                            EmojiCompat.MetadataRepoLoaderCallback callback = loader.mCallback;
                            if (callback != null) {
                                callback.onFailed(e);
                            }
                        }
                        loader.cleanUp();
                        return;
                    }
                }
            case 4:
                ((TimePickerHelper) this.target).h();
                return;
            case 5:
                ((Function0) this.target).invoke();
                return;
            case 6:
                View view = (View) this.target;
                // Gets InputMethodManager from the view's own context and asks it to show the
                // keyboard for this view.
                view.getContext().getSystemService(InputMethodManager.class).showSoftInput(view, 1);
                return;
            case 7:
                SideSheetBehavior.StateSettlingTracker tracker = (SideSheetBehavior.StateSettlingTracker) this.target;
                // The posted flag is cleared before the settling check, so the tracker is marked
                // not posted when continueSettlingToState runs.
                tracker.isContinueSettlingRunnablePosted = false;
                SideSheetBehavior sideSheetBehavior = tracker.this$0;
                ViewDragHelper dragHelper = sideSheetBehavior.viewDragHelper;
                // While the drag helper reports more settling, the tracker continues toward
                // targetState; a null helper counts as finished.
                if (dragHelper != null && dragHelper.continueSettling()) {
                    tracker.continueSettlingToState(tracker.targetState);
                    return;
                } else {
                    // Once settling ends, the state moves to targetState only if it is still 2;
                    // any other state is left as it is.
                    if (sideSheetBehavior.state == 2) {
                        sideSheetBehavior.setStateInternal(tracker.targetState);
                        return;
                    }
                    return;
                }
            case 8:
                PdfView pdfView = (PdfView) this.target;
                // Each resource is closed in its own try, so a failure closing the renderer does
                // not stop the descriptor from closing or the file from being deleted. Errors are
                // passed to createFailure and are not rethrown.
                try {
                    PdfRenderer pdfRenderer = pdfView.renderer;
                    if (pdfRenderer != null) {
                        pdfRenderer.close();
                    }
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                try {
                    ParcelFileDescriptor parcelFileDescriptor = pdfView.descriptor;
                    if (parcelFileDescriptor != null) {
                        parcelFileDescriptor.close();
                    }
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                // Runs after both close attempts, whatever their outcome; the boolean from delete
                // is ignored, so a failed delete goes unnoticed.
                File file = pdfView.renderFile;
                if (file != null) {
                    file.delete();
                    return;
                }
                return;
            case 9:
                ImageLoader imageLoader = (ImageLoader) this.target;
                // Case 9 releases the renderer and descriptor with the same per-resource try as
                // case 8, then clears the cache even if a close failed.
                try {
                    PdfRenderer pdfRenderer = imageLoader.pdfRenderer;
                    if (pdfRenderer != null) {
                        pdfRenderer.close();
                    }
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                try {
                    ParcelFileDescriptor parcelFileDescriptor = imageLoader.fileDescriptor;
                    if (parcelFileDescriptor != null) {
                        parcelFileDescriptor.close();
                    }
                } catch (Throwable e) {
                    ResultKt.createFailure(e);
                }
                imageLoader.cache.evictAll();
                return;
            default:
                ((TextInputLayout) this.target).w.requestLayout();
                return;
        }
    }

    public SwitchedRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
