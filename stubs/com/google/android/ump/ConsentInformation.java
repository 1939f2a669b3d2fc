// Stand-in for UMP's ConsentInformation: an update succeeds; with debug geography EEA consent is REQUIRED until the consent form is shown and privacy options are REQUIRED, otherwise both are NOT_REQUIRED; reset returns to UNKNOWN.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    final Context application;
    private int consentStatus = ConsentStatus.UNKNOWN;
    private PrivacyOptionsRequirementStatus privacyOptionsStatus = PrivacyOptionsRequirementStatus.UNKNOWN;
    /**
     * In memory only; UMP stores consent on the device across restarts.
     */
    private boolean consentFormShown;

    ConsentInformation(Context application) {
        this.application = application;
    }

    public synchronized boolean canRequestAds() {
        return consentStatus == ConsentStatus.OBTAINED || consentStatus == ConsentStatus.NOT_REQUIRED;
    }

    public synchronized int getConsentStatus() {
        return consentStatus;
    }

    public synchronized PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return privacyOptionsStatus;
    }

    /**
     * Never calls onFailure and decides from the debug geography alone, where UMP fetches the
     * status from its server.
     */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        ConsentDebugSettings debug = parameters.debugSettings;
        boolean eea = debug != null
                && debug.debugGeography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
        synchronized (this) {
            if (eea) {
                consentStatus = consentFormShown ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
                privacyOptionsStatus = PrivacyOptionsRequirementStatus.REQUIRED;
            } else {
                consentStatus = ConsentStatus.NOT_REQUIRED;
                privacyOptionsStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            }
        }
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    public synchronized void reset() {
        consentStatus = ConsentStatus.UNKNOWN;
        privacyOptionsStatus = PrivacyOptionsRequirementStatus.UNKNOWN;
        consentFormShown = false;
    }

    /**
     * Not part of UMP; UserMessagingPlatform calls it to mark the form shown.
     */
    synchronized void consentFormShown() {
        consentFormShown = true;
        consentStatus = ConsentStatus.OBTAINED;
    }

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN,
        NOT_REQUIRED,
        REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
