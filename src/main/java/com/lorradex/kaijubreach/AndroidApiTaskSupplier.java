package com.lorradex.kaijubreach;

import functions.Action;

import app.palette.PdfReaderView;

import results.UnitResult;

/**
 * kind 0 stops the camera preview. Any other value toggles a bookmark in the PDF reader.
 */
public final class AndroidApiTaskSupplier implements Action {
    public final int kind;
    public final Object target;

    public AndroidApiTaskSupplier(int i2, Object obj) {
        this.kind = i2;
        this.target = obj;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return AndroidAPI.stopCameraPreviewAction((AndroidAPI) this.target);
            default:
                PdfReaderView pdfReaderView = (PdfReaderView) this.target;
                pdfReaderView.pdfView.toggleBookmark();
                // Page state is refreshed after the toggle so the reader shows the new bookmark
                // state.
                pdfReaderView.updatePageState();
                return UnitResult.INSTANCE;
        }
    }
}
