/*
 * Click listener that, depending on mode, either dismisses a dialog and runs an exit confirmation
 * or opens a PDF reader's overflow menu.
 */
package com.lorradex.kaijubreach;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import app.palette.PdfReaderView;

import kotlin.jvm.functions.Function0;

public final class DialogButtonHandler implements View.OnClickListener {

    public final int mode;
    /**
     * Typed as KeyEvent.Callback, an interface Dialog implements. It is cast to Dialog for mode 0
     * and to PdfReaderView otherwise.
     */
    public final KeyEvent.Callback target;
    /**
     * A Function0 in mode 0, otherwise the ImageButton passed to showOverflowMenu.
     */
    public final Object button;

    public DialogButtonHandler(KeyEvent.Callback target, Object button, int mode) {
        this.mode = mode;
        this.target = target;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                IosDialogHelper.dismissAndConfirmExit((Dialog) this.target, (Function0) this.button, v);
                break;
            }
            default: {
                ((PdfReaderView) this.target).showOverflowMenu((ImageButton) this.button);
            }
        }
    }
}
