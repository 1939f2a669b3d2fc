/*
 * Function0 with two actions. Kind 0 returns the clipboard object from an AndroidAPI target, and
 * any other kind puts a PaletteDialog target into selection mode and returns Unit.
 */
package com.lorradex.kaijubreach;

import kotlin.jvm.functions.Function0;

import app.palette.PaletteDialog;

import kotlin.Unit;

public final class ClipboardSupplier implements Function0 {
    public final int kind;
    public final Object target;

    public ClipboardSupplier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return ((AndroidAPI) this.target).getClipboard();
            default:
                ((PaletteDialog) this.target).setSelectionMode(true);
                return Unit.INSTANCE;
        }
    }
}
