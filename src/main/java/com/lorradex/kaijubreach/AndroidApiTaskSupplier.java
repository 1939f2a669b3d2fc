/*
 * Function0 with two actions. Kind 0 stops the camera preview on an AndroidAPI target, and any
 * other kind treats target as a PdfReaderView. Both return Unit.
 */
package com.lorradex.kaijubreach;

import kotlin.jvm.functions.Function0;

import app.palette.PdfReaderView;

import kotlin.Unit;

public final class AndroidApiTaskSupplier implements Function0 {
    public final int kind;
    public final Object target;

    public AndroidApiTaskSupplier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ((AndroidAPI) this.target).stopCameraPreview();
                return Unit.INSTANCE;
            default:
                PdfReaderView pdfReaderView = (PdfReaderView) this.target;
                // The toggle comes before updatePageState; reversing them would refresh the page
                // state before the bookmark changes.
                pdfReaderView.document.toggleBookmark();
                pdfReaderView.updatePageState();
                return Unit.INSTANCE;
        }
    }
}
