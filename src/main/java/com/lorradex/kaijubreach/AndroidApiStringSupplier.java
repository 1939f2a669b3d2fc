package com.lorradex.kaijubreach;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * kind 0 captures a photo with the given facing, and any other value starts a sensor. Both calls
 * receive the two strings in the order they were passed to the constructor.
 */
public final class AndroidApiStringSupplier implements Function0 {
    public final AndroidAPI api;
    public final String first;
    public final String second;
    public final int kind;

    public AndroidApiStringSupplier(AndroidAPI androidAPI, String str, String str2, int i2) {
        this.kind = i2;
        this.api = androidAPI;
        this.first = str;
        this.second = str2;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                {
                    String first = this.first;
                    String second = this.second;
                    this.api.capturePhoto(first, second);
                    return Unit.INSTANCE;
                }
            default:
                {
                    String first = this.first;
                    String second = this.second;
                    this.api.startSensor(first, second);
                    return Unit.INSTANCE;
                }
        }
    }
}
