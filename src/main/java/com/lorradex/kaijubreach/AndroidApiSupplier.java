/*
 * Function0 with three actions chosen by kind. Kinds 0 and 1 cast owner to AndroidAPI, open
 * notification or app settings and return Unit. Any other kind returns the result of
 * WebViewActivity.retryAfterNoInternet on a WebViewActivity owner.
 */
package com.lorradex.kaijubreach;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AndroidApiSupplier implements Function0 {
    public final int kind;
    public final Object owner;

    public AndroidApiSupplier(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ((AndroidAPI) this.owner).openNotificationSettings();
                return Unit.INSTANCE;
            case 1:
                ((AndroidAPI) this.owner).openAppSettings();
                return Unit.INSTANCE;
            default:
                return WebViewActivity.retryAfterNoInternet((WebViewActivity) this.owner);
        }
    }
}
