package com.lorradex.kaijubreach;

import functions.Action;

/**
 * Stateless action that returns the activity's static state on each call.
 */
public final class WebViewStateSupplier implements Action {

    @Override
    public final Object invoke() {
        return WebViewActivity.supplyState();
    }
}
