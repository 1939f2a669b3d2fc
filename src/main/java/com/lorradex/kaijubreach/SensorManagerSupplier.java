/*
 * Zero-argument action over an AndroidAPI whose mode picks the call. Mode 0 asks for the camera
 * permission with the tag "torch" and returns Unit; any other mode returns the AndroidAPI's sensor
 * manager.
 */
package com.lorradex.kaijubreach;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SensorManagerSupplier implements Function0 {

    public final int mode;
    public final AndroidAPI api;

    public SensorManagerSupplier(AndroidAPI api, int mode) {
        this.mode = mode;
        this.api = api;
    }

    @Override
    public final Object invoke() {
        // Mode 0 sets the torch; any other mode returns the sensor manager.
        switch (mode) {
            case 0: api.requestPermission(android.Manifest.permission.CAMERA, "torch"); return Unit.INSTANCE;
            default:
                return api.getSensorManager();
        }
    }
}
