// A compiled lambda of the PDF viewer (kind 3): scrubbing the scrollbar jumps to the page at the dragged fraction.
package androidx.camera.core.impl;

import app.palette.PdfView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ScrubToPageFunction implements Function1<Float, Unit> {
    public ScrubToPageFunction(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Unit invoke(final Float fraction) {
        PdfView pdfView = (PdfView) target;
        // Same mapping as the drag label, so the list lands on the page the label names.
        pdfView.goToPage(Math.round(fraction * (pdfView.getPageCount() - 1)), false);
        return Unit.INSTANCE;
    }

    public final int kind;
    public final Object target;
}
