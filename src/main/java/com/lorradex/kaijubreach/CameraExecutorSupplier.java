package com.lorradex.kaijubreach;

import kotlin.jvm.functions.Function0;

/**
 * Stateless action that returns a new executor for camera captures on each call.
 */
public final class CameraExecutorSupplier implements Function0 {

    @Override
    public final Object invoke() {
        return WebViewActivity.newCameraExecutor();
    }
}
