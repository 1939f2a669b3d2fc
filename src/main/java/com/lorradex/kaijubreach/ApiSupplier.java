package com.lorradex.kaijubreach;

import functions.Action;

public final class ApiSupplier implements Action {

    public final int mode;
    public final AndroidAPI api;

    public ApiSupplier(AndroidAPI api, int mode) {
        this.mode = mode;
        this.api = api;
    }

    @Override
    public final Object invoke() {
        // Mode 0 starts the camera preview, 1 opens exact-alarm settings, and any other value
        // returns the notification manager.
        switch (mode) {
            case 0: return AndroidAPI.startCameraPreviewAction(api);
            case 1: return AndroidAPI.openExactAlarmSettingsAction(api);
            default:
                return AndroidAPI.lazyNotificationManager(api);
        }
    }
}
