package com.lorradex.kaijubreach;

import com.google.android.ump.ConsentInformation;

import java.util.Map;

import androidx.activity.result.ActivityResultCallback;
import com.google.android.ump.FormError;
import kotlin.jvm.functions.Function1;

/**
 * Serves two callbacks; the target must be a Function1 for the consent update and a
 * WebViewActivity for the map result.
 */
public final class ConsentCallbackAdapter implements ConsentInformation.OnConsentInfoUpdateFailureListener, ActivityResultCallback {

    public final Object target;

    public ConsentCallbackAdapter(Object target) {
        this.target = target;
    }

    @Override
    public void onConsentInfoUpdateFailure(FormError result) {
        ConsentManager.onConsentUpdateResult((Function1) this.target, result);
    }

    @Override
    public void onResult(Object input) {
        WebViewActivity.onGeolocationPermissionsResult((WebViewActivity) this.target, (Map) input);
    }
}
