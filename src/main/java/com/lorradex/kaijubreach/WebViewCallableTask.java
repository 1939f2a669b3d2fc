/*
 * Kotlin Function0 that, for mode 0, runs a WebViewActivity callback action and returns its
 * result. For any other mode it toggles a PdfView bookmark and returns Unit.
 */
package com.lorradex.kaijubreach;

import android.view.KeyEvent;

import app.palette.PdfView;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class WebViewCallableTask implements Function0 {

    public final int mode;
    public final KeyEvent.Callback target;

    public WebViewCallableTask(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                return WebViewActivity.runCallbackAction((WebViewActivity) this.target);
            default: // 1 -> PdfView.toggleBookmark
                ((PdfView) this.target).toggleBookmark();
                return Unit.INSTANCE;
        }
    }
}
