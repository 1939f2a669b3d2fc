/*
 * Kotlin Function0 that runs a call with a key and a value. Mode 0 loads a banner on an
 * AdMobBridge and mode 1 requests a permission on an AndroidAPI. Any other mode, which the Uri
 * constructor sets as 2, opens a Uri in a PdfActivity and returns what open returns.
 */
package com.lorradex.kaijubreach;

import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ValueSupplier implements Function0 {

    public final int mode;
    public final Object receiver;
    /**
     * Typed Comparable because both String and Uri implement it, so one field can carry either.
     */
    public final Comparable value;
    public final String key;

    public ValueSupplier(Object receiver, String key, String value, int mode) {
        this.mode = mode;
        this.receiver = receiver;
        this.key = key;
        this.value = value;
    }

    public ValueSupplier(PdfActivity receiver, Uri value, String key) {
        mode = 2;
        this.receiver = receiver;
        this.value = value;
        this.key = key;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                AdMobBridge bridge = (AdMobBridge) receiver;
                String text = (String) value;
                bridge.loadBannerNow(key, text);
                return Unit.INSTANCE;
            }
            case 1: {
                AndroidAPI api = (AndroidAPI) receiver;
                String text = (String) value;
                api.requestPermission(key, text);
                return Unit.INSTANCE;
            }
            default: {
                PdfActivity actual = (PdfActivity) receiver;
                Uri uri = (Uri) value;
                return actual.open(uri, this.key);
            }
        }
    }
}
