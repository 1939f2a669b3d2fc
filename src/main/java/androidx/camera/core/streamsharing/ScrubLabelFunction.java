// A compiled lambda of the PDF viewer (kind 2): the scrollbar's drag label, the page at the dragged fraction as "page / count".
package androidx.camera.core.streamsharing;

import androidx.activity.ComponentActivity;

import app.palette.PdfView;
import app.palette.R;

import kotlin.jvm.functions.Function1;

public final class ScrubLabelFunction implements Function1<Float, String> {
    public ScrubLabelFunction(final int kind, final Object target, final Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final String invoke(final Float fraction) {
        ComponentActivity activity = (ComponentActivity) target;
        PdfView pdfView = (PdfView) arg;
        int count = pdfView.getPageCount();
        // The fraction spans the first to the last page; for example 0.5 of 11 pages is page 6.
        int page = Math.max(0, Math.min(count - 1, Math.round(fraction * (count - 1))));
        return activity.getString(R.string.kpv_page_counter, page + 1, count);
    }

    public final int kind;
    public final Object target;
    public final Object arg;
}
