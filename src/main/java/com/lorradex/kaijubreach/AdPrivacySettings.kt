package com.lorradex.kaijubreach

import com.google.android.gms.ads.RequestConfiguration

/**
 * Builds the AdMob request configuration from [config]: test device ids, child-directed
 * treatment tag, under-age-of-consent tag and maximum ad content rating.
 */
fun adRequestConfiguration(config: WebViewActivity.DisplayConfig): RequestConfiguration {
    val builder = RequestConfiguration.Builder()
        .setTestDeviceIds(config.admobTestDeviceIds)
    // Each privacy setting is copied from config as is. No value is checked here.
    builder.setTagForChildDirectedTreatment(config.admobChildDirectedTreatment)
    builder.setTagForUnderAgeOfConsent(config.admobUnderAgeOfConsent)
    builder.setMaxAdContentRating(config.admobMaxAdContentRating)
    return builder.build()
}

/**
 * Ad unit id to load. When test ads are enabled, Google's sample unit for the [format]
 * (banner, interstitial or rewarded) is used; otherwise [requested] is returned unchanged.
 */
fun adUnitIdForRequest(config: WebViewActivity.DisplayConfig, format: String, requested: String): String {
    // With test ads off, the requested id passes through for any format. Only with test ads on
    // does an unknown format throw.
    if (!config.admobUseTestAds) return requested
    return when (format) {
        "banner" -> "ca-app-pub-3940256099942544/6300978111"
        "interstitial" -> "ca-app-pub-3940256099942544/1033173712"
        "rewarded" -> "ca-app-pub-3940256099942544/5224354917"
        else -> throw IllegalStateException("Unknown ad format")
    }
}
