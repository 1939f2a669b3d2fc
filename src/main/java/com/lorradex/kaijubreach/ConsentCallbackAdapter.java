package com.lorradex.kaijubreach;

import com.google.android.ump.ConsentInformation;

import java.util.Map;

import callbacks.ResultCallback;
import consent.UpdateResult;
import functions.ValueAction;

/**
 * Serves two callbacks; the target must be a ValueAction for the consent update and a
 * WebViewActivity for the map result.
 */
public final class ConsentCallbackAdapter implements ConsentInformation.a_2, ResultCallback {

    public final Object target;

    public ConsentCallbackAdapter(Object target) {
        this.target = target;
    }

    @Override
    public void a(UpdateResult result) {
        ConsentManager$backend$1.onConsentUpdateResult((ValueAction) this.target, result);
    }

    @Override
    public void onResult(Object input) {
        WebViewActivity.onMapResult((WebViewActivity) this.target, (Map) input);
    }
}
