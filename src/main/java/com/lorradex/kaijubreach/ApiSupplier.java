/*
 * Wraps an AndroidAPI call as a Kotlin Function0 chosen by mode: 0 starts the camera preview, 1
 * opens exact-alarm settings, and any other value returns the notification manager itself instead
 * of Unit.
 */
package com.lorradex.kaijubreach;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ApiSupplier implements Function0 {

    public final int mode;
    public final AndroidAPI api;

    public ApiSupplier(AndroidAPI api, int mode) {
        this.mode = mode;
        this.api = api;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: api.startCameraPreview(); return Unit.INSTANCE;
            case 1: api.openExactAlarmSettings(); return Unit.INSTANCE;
            default:
                return api.getNotificationManager();
        }
    }
}
