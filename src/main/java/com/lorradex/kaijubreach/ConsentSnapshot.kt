/*
 * Holds one immutable snapshot of ad consent state; privacyOptionsRequired is true only for the
 * exact status string REQUIRED.
 */
package com.lorradex.kaijubreach

data class ConsentSnapshot(
    val canRequestAds: Boolean = false,
    val consentStatus: String = "UNKNOWN",
    val privacyOptionsStatus: String = "UNKNOWN",
    val inProgress: Boolean = false,
    val error: String = "",
) {
    val privacyOptionsRequired: Boolean get() = privacyOptionsStatus == "REQUIRED"
}
