/*
 * Abstracts a consent backend: whether ads may be requested, consent and privacy-options status,
 * callback-reporting forms, reset, refresh.
 */
package com.lorradex.kaijubreach

interface ConsentBackend {
    val canRequestAds: Boolean

    val consentStatus: String

    val privacyOptionsStatus: String

    fun privacyForm(done: (String?) -> Unit)

    fun requiredForm(done: (String?) -> Unit)

    fun reset()

    fun update(success: () -> Unit, failure: (String) -> Unit)
}
