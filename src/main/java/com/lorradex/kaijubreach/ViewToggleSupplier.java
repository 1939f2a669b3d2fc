/*
 * Kotlin Function0 for three view actions chosen by mode. It can run a WebViewActivity's
 * create-time setup and return its result, toggle a PdfView's controls bar with a slide and fade,
 * or turn off a PaletteDialog's selection mode.
 */
package com.lorradex.kaijubreach;

import android.view.KeyEvent;
import android.view.View;

import app.palette.PaletteDialog;
import app.palette.PdfView;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class ViewToggleSupplier implements Function0 {

    public final int mode;
    public final KeyEvent.Callback target;

    public ViewToggleSupplier(KeyEvent.Callback target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                return WebViewActivity.initOnCreate((WebViewActivity) this.target);
            }
            case 1: {
                PdfView pdf = (PdfView) target;
                View bar = pdf.toolbar;
                // Without a controls bar or with no pages, only the page label is shown.
                if (bar == null || pdf.getPageCount() == 0) {
                    pdf.showPageLabel();
                } else {
                    // The flag flips first, so the branch below animates toward the new state.
                    pdf.controlsShown = !pdf.controlsShown;
                    // Cancelling drops any running animation. This includes a pending hide, whose
                    // end action would otherwise still fire after the bar is shown again.
                    bar.animate().cancel();
                    if (pdf.controlsShown) {
                        bar.setVisibility(View.VISIBLE);
                        bar.animate()
                                .translationY(0f).alpha(1f)
                                .setDuration(180)
                                .start();
                        // Hide the page label while the bar is visible.
                        pdf.handler.removeCallbacks(pdf.clearPageLabelRunnable);
                        pdf.pageLabel.animate().alpha(0f).setDuration(150).start();
                    } else {
                        // Hiding slides the bar down by its own height while fading it over 180
                        // ms. The end action runs only if that animation finishes without being
                        // cancelled.
                        bar.animate()
                                .translationY(bar.getHeight()).alpha(0f)
                                .setDuration(180)
                                .withEndAction(new androidx.activity.PreviewOrPdfRunnable(8, pdf, bar))
                                .start();
                    }
                }
                // The single-tap callback runs in every case, whether or not the bar toggled.
                Function0 onSingleTap = pdf.onSingleTap;
                if (onSingleTap != null) {
                    onSingleTap.invoke();
                }
                return Unit.INSTANCE;
            }
            default: {
                PaletteDialog dialog = (PaletteDialog) this.target;
                dialog.setSelectionMode(false);
                return Unit.INSTANCE;
            }
        }
    }
}
