package com.lorradex.kaijubreach;

import functions.Action;
import functions.UnaryFunction;

import results.UnitResult;

/**
 * Consent operations for the app. Failures from the forms and from update reach the callbacks as
 * strings.
 */
public interface ConsentBackend {
    boolean getCanRequestAds();

    String getConsentStatus();

    String getPrivacyOptionsStatus();

    void privacyForm(UnaryFunction<? super String, UnitResult> callback);

    void requiredForm(UnaryFunction<? super String, UnitResult> callback);

    void reset();

    void update(Action<UnitResult> onSuccess, UnaryFunction<? super String, UnitResult> onError);
}
