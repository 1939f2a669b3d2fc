// A compiled lambda of the PDF viewer (kind 4): run after a page jump has been laid out, it refreshes the page controls and stores the new position.
package androidx.camera.lifecycle;

import app.palette.PdfView;

public final class PageJumpRunnable implements Runnable {
    public PageJumpRunnable(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        PdfView pdfView = (PdfView) target;
        pdfView.updateControls();
        pdfView.savePosition();
    }

    public final int kind;
    public final Object target;
}
