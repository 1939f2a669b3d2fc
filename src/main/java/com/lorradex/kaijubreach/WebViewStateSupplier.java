package com.lorradex.kaijubreach;

import kotlin.jvm.functions.Function0;

/**
 * Stateless action that returns the activity's static state on each call.
 */
public final class WebViewStateSupplier implements Function0 {

    @Override
    public final Object invoke() {
        return WebViewActivity.supplyState();
    }
}
