/*
 * Function0 with four actions picked by kind, each casting target to a different type. Kind 0
 * updates banner margins on an AdMobBridge, 1 returns an AndroidAPI's geocoder, 2 finishes a
 * PdfActivity, and any other kind returns WebViewActivity.runPendingCameraRequest's result.
 */
package com.lorradex.kaijubreach;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PageSupplier implements Function0 {
    public final int kind;
    public final Object target;

    public PageSupplier(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ((AdMobBridge) this.target).updateBannerMargins();
                return Unit.INSTANCE;
            case 1:
                return ((AndroidAPI) this.target).getGeocoder();
            case 2:
                ((PdfActivity) this.target).finish();
                return Unit.INSTANCE;
            default:
                return WebViewActivity.runPendingCameraRequest((WebViewActivity) this.target);
        }
    }
}
