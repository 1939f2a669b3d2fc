package com.lorradex.kaijubreach;

import functions.Action;

/**
 * kind 0 opens notification settings and kind 1 opens app settings. Any other value shows the
 * no-internet dialog, and owner must have the type cast in that case.
 */
public final class AndroidApiSupplier implements Action {
    public final int kind;
    public final Object owner;

    public AndroidApiSupplier(int i2, Object obj) {
        this.kind = i2;
        this.owner = obj;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return AndroidAPI.openNotificationSettingsAction((AndroidAPI) this.owner);
            case 1:
                return AndroidAPI.openAppSettingsAction((AndroidAPI) this.owner);
            default:
                return WebViewActivity.showNoInternetDialog2((WebViewActivity) this.owner);
        }
    }
}
