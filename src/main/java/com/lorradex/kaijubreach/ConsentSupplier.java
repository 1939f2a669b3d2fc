package com.lorradex.kaijubreach;

import functions.Action;

import app.palette.PaletteDialog;

import results.UnitResult;

/**
 * kind 0 returns the lazily created clipboard from an AndroidAPI target. Any other value switches
 * a PaletteDialog into selection mode.
 */
public final class ConsentSupplier implements Action {
    public final int kind;
    public final Object target;

    public ConsentSupplier(int i2, Object obj) {
        this.kind = i2;
        this.target = obj;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return AndroidAPI.lazyClipboard((AndroidAPI) this.target);
            default:
                ((PaletteDialog) this.target).setSelectionMode(true);
                return UnitResult.INSTANCE;
        }
    }
}
