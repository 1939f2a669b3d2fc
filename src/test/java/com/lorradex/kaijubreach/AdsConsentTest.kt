/*
 * Drives the ads bridge through the page-facing API under Robolectric and checks the JSON events
 * it emits for consent, loading, showing and automation. Each test builds the pieces with adsOn,
 * which also stores the bridge in a field so a test can call onPause, onResume, onPageLoaded and
 * destroy on it directly. Events are read back by name with events, and idle lets posted
 * main-thread work finish before the assertions. A JSON fragment passed to adsOn picks the
 * scenario: EEA debug geography with test ads for the consent form, or automation keys for the
 * start banner and timed or page-counted interstitials.
 */
package com.lorradex.kaijubreach

import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.AdView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowInstrumentation
import java.time.Duration

class AdsConsentTest : AppTest() {

    /**
     * Set by adsOn and reused by tests that drive lifecycle or page hooks directly; being
     * lateinit, it is unset until adsOn runs.
     */
    private lateinit var bridge: AdMobBridge

    /** Joins the ads pieces as WebViewActivity does when its config enables ads, with [settings] added to the config. */
    private fun adsOn(activity: WebViewActivity, settings: String = ""): AndroidAPI {
        // settings is spliced into the JSON text right after the app id, so a non-empty value must
        // begin with a comma; with the default empty string the object holds only the two keys.
        val config = WebViewActivity.DisplayConfig.fromJson(
            JSONObject("""{"admobEnabled":true,"admobAppId":"ca-app-pub-1~1"$settings}""")
        )
        // The handler is cast to the callback type the bridge expects; the cast is unchecked, so a
        // mismatch would only surface when the bridge invokes it.
        @Suppress("UNCHECKED_CAST")
        bridge = AdMobBridge(activity, config, WebViewJsonHandler(activity) as (String, JSONObject) -> Unit)
        // The bridge starts out resumed; consentFormWaitsUntilTheActivityIsResumed shows that a
        // paused bridge holds the consent form back.
        bridge.onResume()
        return AndroidAPI(activity, adMobBridge = bridge, gate = activity.bridgeGate)
    }

    /**
     * Pairs type with adUnitId so events for several ads compare as single values; getString
     * throws if either key is missing.
     */
    private fun JSONObject.ad() = getString("type") to getString("adUnitId")

    /**
     * Overlay views such as the banner and the privacy button are looked up among this root's
     * children.
     */
    private fun content(activity: WebViewActivity) = activity.findViewById<FrameLayout>(android.R.id.content)!!

    /**
     * Only direct children of the content frame are scanned, so an AdView nested deeper would not
     * be found.
     */
    private fun adViews(activity: WebViewActivity) =
        (0 until content(activity).childCount).map { content(activity).getChildAt(it) }.filterIsInstance<AdView>()

    @Test
    fun initAndConsentStatusOutsideTheEea() {
        // No debug geography is set, so consent resolves as NOT_REQUIRED and ads can be requested
        // once the SDK is up.
        val api = adsOn(start())
        idle()
        api.adsInitialize()
        val init = events("admobInitialized").single()
        assertTrue(init.getBoolean("success"))
        assertEquals(0, init.getInt("adapterCount"))
        val result = events("adResult").single()
        assertEquals("NOT_REQUIRED", result.getString("consentStatus"))
        assertTrue(result.getBoolean("success") && result.getBoolean("canRequestAds") && result.getBoolean("initialized"))
        assertTrue(api.adsCanRequestAds())
        assertFalse(api.adsIsPrivacyOptionsRequired())
        assertEquals("NOT_REQUIRED", JSONObject(api.adsGetConsentStatus()).getString("privacyOptionsStatus"))

        // Outside debug mode consent cannot be reset; without a requirement no privacy form shows.
        api.adsResetConsent()
        api.adsShowPrivacyOptionsForm()
        assertEquals("debug_disabled", events("consentResetResult").single().getString("error"))
        assertEquals("privacy_options_not_required", events("privacyOptionsResult").single().getString("error"))
    }

    @Test
    fun loadsEachFormatAndShowsTheBanner() {
        val activity = start()
        val api = adsOn(activity)
        // All three loads are issued before idle, while consent is still unresolved, which is what
        // yields the three adDeferred events below.
        api.loadBannerAd("banner-unit")
        api.loadInterstitialAd("inter-unit")
        api.loadRewardedAd("reward-unit")
        idle()
        // Requested before consent and the SDK were ready, they waited and then ran.
        assertEquals(List(3) { "consent_or_sdk_pending" }, events("adDeferred").map { it.getString("error") })
        // Compared as a set because the three formats may finish loading in any order.
        assertEquals(
            setOf("banner" to "banner-unit", "interstitial" to "inter-unit", "rewarded" to "reward-unit"),
            events("adLoaded").map { it.ad() }.toSet()
        )
        assertTrue(api.isBannerAdLoaded() && api.isInterstitialAdLoaded() && api.isRewardedAdLoaded())

        // A blank unit with none configured fails at once; a repeat while loading is reported.
        api.adsLoadInterstitial("  ")
        // The second identical call arrives while the first is still loading, so it becomes the
        // last adDeferred event, reported as already_loading.
        api.loadRewardedAd("again")
        api.loadRewardedAd("again")
        idle()
        assertEquals("Interstitial Ad Unit ID not configured", events("adFailedToLoad").single().getString("message"))
        assertEquals("already_loading", events("adDeferred").last().getString("error"))

        // "top" places the banner with TOP combined with CENTER_HORIZONTAL inside the content
        // frame.
        api.showBannerAd("top")
        idle()
        val banner = adViews(activity).single()
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, (banner.layoutParams as FrameLayout.LayoutParams).gravity)
        assertEquals(View.VISIBLE, banner.visibility)
        // Hiding keeps the view attached and only sets it GONE, so the same banner reference is
        // checked again.
        api.hideBannerAd()
        idle()
        assertEquals(View.GONE, banner.visibility)
    }

    @Test
    fun showsFullScreenAdsRewardsAndCapsInterstitials() {
        val activity = start()
        // The 60-second interval puts the second interstitial, shown moments after the first,
        // inside the cap.
        val api = adsOn(activity, ""","admobInterstitialIntervalSeconds":60""")
        api.loadInterstitialAd("inter-unit")
        api.loadRewardedAd("reward-unit")
        idle()

        api.showInterstitialAd()
        idle()
        assertEquals(listOf("interstitial" to "inter-unit"), events("adShowedFullScreenContent").map { it.ad() })
        assertEquals(listOf("interstitial" to "inter-unit"), events("adDismissed").map { it.ad() })
        // A shown interstitial is used up and must be loaded again before the next show.
        assertFalse(api.isInterstitialAdLoaded())

        // Within the interval a second interstitial is skipped.
        api.loadInterstitialAd("inter-unit")
        idle()
        api.showInterstitialAd()
        idle()
        assertEquals("frequency_capped", events("adSkipped").single().getString("reason"))
        assertEquals(1, events("adShowedFullScreenContent").size)

        // game.onReward names the page function called on reward; the expected script passes
        // amount, then type.
        api.showRewardedAd("game.onReward")
        idle()
        val reward = events("rewardEarned").single()
        assertEquals("reward" to 1, reward.getString("type") to reward.getInt("amount"))
        assertEquals("rewarded" to "reward-unit", events("adDismissed").last().ad())
        assertTrue(scripts.any { "window.game.onReward(1, \"reward\")" in it })

        // Only a plain identifier path is called back.
        api.loadRewardedAd("reward-unit")
        idle()
        // alert(1) is not a dotted identifier path, so the reward is still counted (two
        // rewardEarned in total) but no window.alert script is evaluated.
        api.showRewardedAd("alert(1)")
        idle()
        assertEquals(2, events("rewardEarned").size)
        assertFalse(scripts.any { "alert(1)" in it && "window.alert" in it })

        // While the activity is paused, shows are refused.
        bridge.onPause()
        api.showRewardedAd()
        idle()
        assertEquals("activity_not_resumed", events("adFailedToShow").single().getString("error"))
    }

    @Test
    fun eeaConsentFlowAsksThenOffersPrivacyOptionsAndDebugReset() {
        val activity = start()
        // umpDebugEnabled with EEA geography makes consent required, and admobUseTestAds supplies
        // the units that load once consent is obtained; calling adsOn alone starts the flow.
        val api = adsOn(activity, ""","admobUseTestAds":true,"umpDebugEnabled":true,"umpDebugGeography":"EEA"""")
        idle()
        // The expected sequence runs UNKNOWN in progress, then REQUIRED without ad requests, then
        // OBTAINED.
        val states = events("consentStatusChanged")
        assertEquals("UNKNOWN" to true, states.first().let { it.getString("consentStatus") to it.getBoolean("inProgress") })
        // While the required form is open, no ads may be requested.
        assertTrue(states.any { it.getString("consentStatus") == "REQUIRED" && !it.getBoolean("canRequestAds") })
        val done = states.last()
        assertEquals("OBTAINED", done.getString("consentStatus"))
        // After consent in the EEA, privacy options stay required, and debugEnabled mirrors
        // umpDebugEnabled.
        assertTrue(done.getBoolean("canRequestAds") && done.getBoolean("privacyOptionsRequired") && done.getBoolean("debugEnabled"))
        assertFalse(done.getBoolean("inProgress"))
        // Once consent is obtained, the test units load.
        assertEquals(3, events("adLoaded").size)

        // A floating button at the top end opens the privacy options, as does the page.
        val button = (0 until content(activity).childCount).map { content(activity).getChildAt(it) }
            .filterIsInstance<TextView>().single { it.text == activity.getString(R.string.ads_privacy_options) }
        assertEquals(Gravity.TOP or Gravity.END, (button.layoutParams as FrameLayout.LayoutParams).gravity)
        assertTrue(api.adsIsPrivacyOptionsRequired())
        button.performClick()
        idle()
        api.adsShowPrivacyOptionsForm()
        idle()
        // Both the button click and the page call emit a privacyOptionsResult, in that order.
        assertEquals(listOf(true, true), events("privacyOptionsResult").map { it.getBoolean("success") })

        // Counting first lets the checks below see only the events the reset produced.
        val before = events("consentStatusChanged").size
        api.adsResetConsent()
        idle()
        assertTrue(events("consentResetResult").single().getBoolean("success"))
        val after = events("consentStatusChanged").drop(before)
        // In debug mode reset clears consent to UNKNOWN and the flow runs again to OBTAINED,
        // unlike the debug_disabled refusal outside debug mode.
        assertEquals("UNKNOWN", after.first().getString("consentStatus"))
        assertEquals("OBTAINED", after.last().getString("consentStatus"))
    }

    @Test
    fun consentFormWaitsUntilTheActivityIsResumed() {
        val activity = start()
        adsOn(activity, ""","admobUseTestAds":true,"umpDebugEnabled":true,"umpDebugGeography":"EEA"""")
        // Both the activity and the bridge are paused, since the bridge hears of lifecycle changes
        // only through its own onPause and onResume.
        val host = ShadowInstrumentation.getInstrumentation()
        host.callActivityOnPause(activity)
        bridge.onPause()
        idle()
        val waiting = events("consentStatusChanged").last()
        // While paused, consent stays REQUIRED and in progress, and no ad loads.
        assertEquals("REQUIRED" to true, waiting.getString("consentStatus") to waiting.getBoolean("inProgress"))
        assertTrue(events("adLoaded").isEmpty())

        // Resuming both lets the form complete, after which the three test units load.
        host.callActivityOnResume(activity)
        bridge.onResume()
        idle()
        assertEquals("OBTAINED", events("consentStatusChanged").last().getString("consentStatus"))
        assertEquals(3, events("adLoaded").size)
    }

    @Test
    fun automationShowsBannerOnStartAndInterstitialsByTimeAndPages() {
        val activity = start()
        // Banner shown at the top on start, interstitials every 30 seconds and on every second
        // page, and rewarded preloaded.
        val api = adsOn(
            activity,
            ""","admobBannerEnabled":true,"admobBannerUnitId":"b","admobShowBannerOnStart":true,
            "admobBannerPosition":"top","admobInterstitialEnabled":true,"admobInterstitialUnitId":"i",
            "admobInterstitialIntervalSeconds":30,"admobInterstitialPageCount":2,
            "admobRewardedEnabled":true,"admobRewardedUnitId":"r""""
        )
        idle()
        assertEquals(setOf("banner" to "b", "interstitial" to "i", "rewarded" to "r"), events("adLoaded").map { it.ad() }.toSet())
        val banner = adViews(activity).single()
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, (banner.layoutParams as FrameLayout.LayoutParams).gravity)

        // The timer shows the preloaded interstitial, which is then loaded again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(listOf("interstitial" to "i"), events("adShowedFullScreenContent").map { it.ad() })
        assertEquals(4, events("adLoaded").size)

        // Every second page shows one, within the cap here.
        bridge.onPageLoaded()
        idle()
        assertTrue(events("adSkipped").isEmpty())
        bridge.onPageLoaded()
        idle()
        assertEquals("frequency_capped", events("adSkipped").single().getString("reason"))

        // destroy takes the banner out of the content frame, and later loads fail with
        // activity_destroyed.
        bridge.destroy()
        assertTrue(adViews(activity).isEmpty())
        api.loadInterstitialAd("i")
        idle()
        assertEquals("activity_destroyed", events("adFailedToLoad").single().getString("error"))
    }
}
