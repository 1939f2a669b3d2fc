package com.lorradex.kaijubreach;

import functions.Action;

/**
 * kind 0 returns the lazily created location manager. Any other value shows a notification.
 */
public final class AndroidApiSwitchSupplier implements Action {
    public final AndroidAPI api;
    public final int kind;

    public AndroidApiSwitchSupplier(AndroidAPI androidAPI, int i2) {
        this.kind = i2;
        this.api = androidAPI;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return AndroidAPI.lazyLocationManager(this.api);
            default:
                return AndroidAPI.showNotificationAction(this.api);
        }
    }
}
