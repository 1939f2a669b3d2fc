package com.lorradex.kaijubreach;

import functions.Action;

/**
 * Runs four actions on targets of different types. 0 updates banner margins, 1 returns the lazy
 * geocoder, 2 finishes a PdfActivity, and anything else runs the activity's pending action.
 */
public final class PageSupplier implements Action {
    public final int kind;
    public final Object target;

    public PageSupplier(int i2, Object obj) {
        this.kind = i2;
        this.target = obj;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return AdMobBridge.runUpdateBannerMargins((AdMobBridge) this.target);
            case 1:
                return AndroidAPI.lazyGeocoder((AndroidAPI) this.target);
            case 2:
                return PdfActivity.finishActivity((PdfActivity) this.target);
            default:
                return WebViewActivity.runPendingAction((WebViewActivity) this.target);
        }
    }
}
