/*
 * Function0 over one AndroidAPI whose return type depends on kind. Kind 0 returns the
 * getLocationManager result. Any other kind requests the POST_NOTIFICATIONS permission under the
 * label notification and returns Unit.
 */
package com.lorradex.kaijubreach;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AndroidApiSwitchSupplier implements Function0 {
    public final AndroidAPI api;
    public final int kind;

    public AndroidApiSwitchSupplier(AndroidAPI androidAPI, int kind) {
        this.kind = kind;
        this.api = androidAPI;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return this.api.getLocationManager();
            default:
                this.api.requestPermission(android.Manifest.permission.POST_NOTIFICATIONS, "notification");
                return Unit.INSTANCE;
        }
    }
}
