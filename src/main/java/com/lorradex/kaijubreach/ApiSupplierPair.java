package com.lorradex.kaijubreach;

import functions.Action;

public final class ApiSupplierPair implements Action {

    public final int mode;
    public final AndroidAPI api;

    public ApiSupplierPair(AndroidAPI api, int mode) {
        this.mode = mode;
        this.api = api;
    }

    @Override
    public final Object invoke() {
        // Mode 0 sets the torch; any other mode returns the sensor manager.
        switch (mode) {
            case 0: return AndroidAPI.setTorchAction(api);
            default:
                return AndroidAPI.lazySensorManager(api);
        }
    }
}
