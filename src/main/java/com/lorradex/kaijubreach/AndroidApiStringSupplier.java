/*
 * Function0 that passes two stored strings, in order, to one AndroidAPI method. Kind 0 calls
 * capturePhoto(first, second), and any other kind calls startSensor(first, second). Both return
 * Unit.
 */
package com.lorradex.kaijubreach;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AndroidApiStringSupplier implements Function0 {
    public final AndroidAPI api;
    public final String first;
    public final String second;
    public final int kind;

    /**
     * Fields are stored unchecked; swapping first and second here swaps the callee's arguments.
     */
    public AndroidApiStringSupplier(AndroidAPI androidAPI, String first, String second, int kind) {
        this.kind = kind;
        this.api = androidAPI;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                {
                    this.api.capturePhoto(this.first, this.second);
                    return Unit.INSTANCE;
                }
            // Any kind other than 0, negatives included, starts the sensor.
            default:
                {
                    this.api.startSensor(this.first, this.second);
                    return Unit.INSTANCE;
                }
        }
    }
}
