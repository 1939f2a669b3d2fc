/*
 * Bridges a web page to Google Mobile Ads, reporting each ad lifecycle step through the emit
 * callback as a named event with a JSON payload. Every load request passes through
 * withAdPermission and checkAdPermission, which either start it, reject it, or park it in
 * pendingLoads until consent allows ads and the SDK has initialized. Each load carries a
 * per-format ticket and the current adEpoch, so callbacks from superseded loads, or from before a
 * consent withdrawal or destroy, are dropped. Consent changes drive SDK start-up and flushLoads,
 * and the resume and pause hooks control the banner and the interstitial auto-show timer.
 */
package com.lorradex.kaijubreach

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import org.json.JSONObject

/**
 * Expects to be driven by the activity's lifecycle: onResume and onPause gate showing and the
 * auto-show timer, and destroy ends all further work.
 */
class AdMobBridge(
    private val activity: WebViewActivity,
    private val config: WebViewActivity.DisplayConfig,
    private val emit: (String, JSONObject) -> Unit
) {
    /**
     * Posts work to the main looper, so view changes, consent calls and load bookkeeping all run
     * on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Becomes true only in onSdkInitialized, even when some adapters are not ready; loads are not
     * started before it is set.
     */
    @Volatile
    var isInitialized: Boolean = false
        private set
    /**
     * Holds the current banner view; load callbacks compare against it by identity, so events from
     * a replaced view are ignored.
     */
    private var bannerAdView: AdView? = null
    @Volatile
    private var bannerLoaded = false
    private var bannerPosition = "bottom"
    /**
     * Holds at most one deferred action per format; put reports whether an earlier action was
     * replaced, and drain or clear empty it.
     */
    private val pendingLoads = PendingAdLoads()
    @Volatile
    private var destroyed = false
    private var resumed = false
    @Volatile
    private var interstitialAd: InterstitialAd? = null
    @Volatile
    private var rewardedAd: RewardedAd? = null
    private var pageLoadCounter = 0
    private var lastInterstitialShowTime = 0L
    /**
     * A single stable Runnable, so removeCallbacks can cancel exactly the pending auto-show tick
     * before a new one is posted.
     */
    private val autoShowRunnable = Runnable { autoShowInterstitialTick() }

    private var initializationStarted = false

    /**
     * A single counter shared by all formats, so every load gets a ticket that no other load has.
     */
    private var ticketCounter = 0L

    /**
     * The ticket of the load in flight for each format; a format appears here only between
     * beginLoad and finishLoad.
     */
    private val loading = LinkedHashMap<String, Long>()

    /**
     * The request key each in-flight load was started with, such as the unit id plus position for
     * a banner; it lets a repeat of the same request be told apart from a different one.
     */
    private val loadingKey = LinkedHashMap<String, String>()

    /**
     * The action behind each in-flight load, kept so it can be re-queued if consent is withdrawn
     * while the load is running.
     */
    private val activeLoads = LinkedHashMap<String, (() -> Unit)>()

    /**
     * Raised on consent withdrawal and in destroy; callbacks compare it with the value captured
     * when their load started and ignore themselves on a mismatch.
     */
    private var adEpoch = 0L
    /**
     * Once set by a failed SDK start, every later checkAdPermission call fails at once with this
     * error.
     */
    private var initializationError: String? = null
    /**
     * Makes flushLoads seed the configured formats only once per consent grant; reset when consent
     * is withdrawn.
     */
    private var initialLoadsScheduled = false
    /**
     * The previous canRequestAds value, so onConsentChanged can tell a withdrawal from a consent
     * that was never given.
     */
    private var consentWasAllowed = false
    /**
     * Null whenever ads are disabled at construction; many checks treat a null manager as no
     * consent.
     */
    private var consent: ConsentManager? = null

    /**
     * Records whether the page wants the banner shown, separate from whether a banner is loaded or
     * attached.
     */
    @Volatile
    private var bannerWanted: Boolean = config.admobShowBannerOnStart

    /**
     * Consent start is posted rather than called directly, so it runs after construction has
     * finished and all fields are set.
     */
    init {
        if (isEnabled) {
            consent = ConsentManager(activity, config, emit, ::onConsentChanged)
            mainHandler.post { runConsentStart(this) }
        }
    }

    /**
     * Accepts a full-screen load result only if the bridge is alive, no epoch change has happened,
     * this ticket is still the newest for the format, and consent still allows ads. For example, a
     * callback carrying ticket 4 after finishLoad has already removed the format sees null, not 4,
     * and is dropped.
     */
    private fun acceptLoad(format: String, ticket: Long, epoch: Long): Boolean {
        if (destroyed || adEpoch != epoch || loading[format] != ticket) return false
        return consent?.canLoadAds() == true
    }

    private fun adEventJson(type: String, adUnitId: String): JSONObject {
        return JSONObject().put("type", type).put("adUnitId", adUnitId)
    }

    /**
     * Returns true only when every condition holds; otherwise it emits one adFailedToShow event
     * whose reason is the first match in the when below.
     */
    private fun allowShow(type: String): Boolean {
        if (!destroyed &&
            !activity.isFinishing &&
            !activity.isDestroyed &&
            resumed &&
            isInitialized &&
            consent?.canLoadAds() == true
        ) return true
        // The order matters: a paused activity reports activity_not_resumed even if ads are
        // disabled, and not_initialized is reported only once consent already allows loading.
        val reason = when {
            destroyed || activity.isFinishing || activity.isDestroyed -> "activity_destroyed"
            !resumed -> "activity_not_resumed"
            !isEnabled -> "ads_disabled"
            consent?.snapshot?.inProgress == true -> "consent_pending"
            consent?.canLoadAds() == true -> "not_initialized"
            else -> "consent_required"
        }
        emit("adFailedToShow", adEventJson(type, "").put("error", reason))
        return false
    }

    /**
     * Returns early for a view that already has a parent, because adding a view that is already
     * attached to a parent throws.
     */
    private fun attachBanner(container: FrameLayout, adView: AdView) {
        if (adView.parent != null) return
        val isTop = bannerPosition == "top"
        val insets = activity.systemBarInsets
        val actionBarHeight = activity.topActionBarHeight

        val adParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = (if (isTop) Gravity.TOP else Gravity.BOTTOM) or Gravity.CENTER_HORIZONTAL
            if (isTop) {
                // An action bar height of zero falls back to the status bar inset; for example, a
                // height of 0 and a top inset of 24 give a top margin of 24.
                topMargin = if (actionBarHeight > 0) actionBarHeight else insets.top
            } else {
                bottomMargin = insets.bottom
            }
        }
        container.addView(adView, adParams)
        activity.updateBannerPadding(adView.visibility == android.view.View.VISIBLE, isTop)
    }

    /**
     * Makes the banner visible, or, when showing is not yet allowed or no banner view exists, asks
     * for a load instead; loadBannerNow calls back here while bannerWanted is true.
     */
    private fun attachVisibleBanner() {
        if (!bannerWanted || !resumed || destroyed) return

        // The load still goes through withAdPermission, so it is deferred or rejected there with
        // its own event.
        if (!allowShow("banner")) {

            bannerId?.let { loadBanner(it, bannerPosition) }
            return
        }

        val adView = bannerAdView
        if (adView == null) {
            val unitId = bannerId
            if (unitId != null) {

                loadBanner(unitId, bannerPosition)
            } else {
                emitAdError(
                    "adFailedToLoad",
                    "Banner ad is not enabled in Project Settings.",
                    "banner"
                )
            }
            return
        }

        // Prefers the window's content frame and falls back to the web view's parent, if that is a
        // FrameLayout.
        val root =
            activity.findViewById<FrameLayout?>(android.R.id.content)
                ?: activity.findViewById<android.view.View?>(R.id.webview)?.parent as? FrameLayout
        if (root != null) attachBanner(root, adView)
        // The view becomes visible as soon as it is attached, even before its ad has finished
        // loading.
        adView.visibility = android.view.View.VISIBLE
        activity.updateBannerPadding(true, bannerPosition == "top")
    }

    /**
     * Without an interstitial id it returns without rescheduling, which ends the timer; otherwise
     * it shows a loaded ad or starts a load once the cooldown has passed, then schedules the next
     * tick.
     */
    fun autoShowInterstitialTick() {
        val unitId = interstitialId ?: return
        if (canShowInterstitialNow()) {
            if (interstitialAd != null) {
                showInterstitial()
            } else {
                loadInterstitial(unitId)
            }
        }
        scheduleAutoShowInterstitial()
    }

    /**
     * Records a new ticket as the current one for the format, replacing any older ticket so
     * results from the older load fail the ticket check.
     */
    private fun beginLoad(format: String): Long {
        ticketCounter += 1
        loading[format] = ticketCounter
        return ticketCounter
    }

    private fun buildAdRequest(): AdRequest = AdRequest.Builder().build()

    private fun canShowInterstitialNow(): Boolean {
        // The interval is given in seconds: 30 gives a 30000 ms cooldown, so a show 20000 ms after
        // the last one is refused. With lastInterstitialShowTime still 0, the first show passes.
        val cooldown = config.admobInterstitialIntervalSeconds * 1000L
        if (cooldown <= 0L) return true
        return System.currentTimeMillis() - lastInterstitialShowTime >= cooldown
    }

    private fun emitAdError(event: String, message: String, format: String) {
        emit(event, adEventJson(format, "").put("message", message))
    }

    /**
     * Reports every parked load as failed with the same error, using the formats returned when
     * pendingLoads is cleared.
     */
    private fun failPending(error: String) {
        for (format in pendingLoads.clear()) {
            emit("adFailedToLoad", adEventJson(format, "").put("error", error).put("message", error))
        }
    }

    /**
     * Only the current ticket may finish a format; finishing posts flushLoads so a request parked
     * behind this load can start.
     */
    private fun finishLoad(format: String, ticket: Long) {
        if (loading[format] != ticket) return
        loading.remove(format)
        activeLoads.remove(format)
        mainHandler.post(::flushLoads)
    }

    /**
     * Does nothing until the bridge is alive, the SDK is initialized and consent allows loading.
     * The first pass after that parks one load for each configured format and starts the auto-show
     * timer, then every parked action runs.
     */
    fun flushLoads() {
        if (destroyed || !isInitialized || consent?.canLoadAds() != true) return
        if (!initialLoadsScheduled) {
            initialLoadsScheduled = true
            bannerId?.let {
                if (!pendingLoads.contains("banner")) {
                    pendingLoads.put("banner") { runDeferredBannerLoad(this, it) }
                }
            }
            interstitialId?.let {
                if (!pendingLoads.contains("interstitial")) {
                    pendingLoads.put("interstitial") { loadInterstitial(it) }
                }
            }
            rewardedId?.let { unitId ->
                if (!pendingLoads.contains("rewarded")) {
                    pendingLoads.put("rewarded") { loadRewarded(unitId) }
                }
            }
            scheduleAutoShowInterstitial()
        }
        // Actions are drained before running, so any action that defers itself again is parked for
        // a later flush rather than run twice in this loop.
        for (action in pendingLoads.drain()) action()
    }

    private fun fullScreenCallback(
        type: String,
        adUnitId: String,
        ad: Any
    ): FullScreenContentCallback {
        // Captured once, so a dismissal or failure arriving after a consent withdrawal or destroy
        // does nothing.
        val startedEpoch = adEpoch
        return object : FullScreenContentCallback() {
            override fun onAdClicked() = Unit
            override fun onAdDismissedFullScreenContent() {
                if (destroyed ||
                    activity.isFinishing ||
                    activity.isDestroyed ||
                    adEpoch != startedEpoch
                ) return
                emit("adDismissed", adEventJson(type, adUnitId))
                if (type == "interstitial") {
                    // Cleared only if the stored ad is this same instance, so a newer ad that was
                    // loaded meanwhile is kept.
                    if (interstitialAd === ad) interstitialAd = null
                    val preloadId = interstitialId
                    // After a dismissal, a replacement is preloaded only if auto-load, an interval
                    // or a page count is configured.
                    if (interstitialAd == null && preloadId != null &&
                        (config.admobAutoLoadInterstitial ||
                        config.admobInterstitialIntervalSeconds > 0 ||
                        config.admobInterstitialPageCount > 0)) loadInterstitial(preloadId)
                }
                if (type == "rewarded") {
                    if (rewardedAd === ad) rewardedAd = null
                    val preloadId = rewardedId
                    if (rewardedAd == null && preloadId != null &&
                        (config.admobAutoLoadRewarded || config.admobRewardedEnabled)) {
                        loadRewarded(preloadId)
                    }
                }
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                if (destroyed ||
                    activity.isFinishing ||
                    activity.isDestroyed ||
                    adEpoch != startedEpoch
                ) return
                emit(
                    "adFailedToShow",
                    adEventJson(type, adUnitId)
                        .put("code", error.code)
                        .put("message", error.message)
                )
                if (type == "interstitial") {
                    if (interstitialAd === ad) interstitialAd = null
                    // After a failure to show, a replacement is requested whenever a unit id
                    // exists, with no check of the auto-load settings.
                    interstitialId?.let { if (interstitialAd == null) loadInterstitial(it) }
                }
                if (type == "rewarded") {
                    if (rewardedAd === ad) rewardedAd = null
                    rewardedId?.let { if (rewardedAd == null) loadRewarded(it) }
                }
            }

            override fun onAdImpression() = Unit
            override fun onAdShowedFullScreenContent() {
                emit("adShowedFullScreenContent", adEventJson(type, adUnitId))
            }
        }
    }

    /**
     * The started flag is set before the attempt, so a failed start is not retried; the stored
     * error then fails later loads in checkAdPermission.
     */
    private fun initializeSdkOnce() {
        if (initializationStarted || destroyed) return
        initializationStarted = true
        try {
            MobileAds.setRequestConfiguration(adRequestConfiguration(config))
            MobileAds.initialize(activity) { status -> onSdkInitialized(status) }
        } catch (e: Exception) {
            initializationError = "ad_initialization_failed"
            Log.e("AdMobBridge", "Ad initialization failed", e)
            failPending("ad_initialization_failed")
            emit("adInitFailed", JSONObject().put("error", "ad_initialization_failed"))
        }
    }

    /**
     * The SDK completion is moved to the main thread before any state changes. Adapters not in
     * READY are counted: with 3 adapters and 1 not ready, success is false, notInitialized is 1
     * and error is adapter_not_initialized.
     */
    fun onSdkInitialized(status: InitializationStatus) {
        mainHandler.post {
            if (destroyed || activity.isFinishing || activity.isDestroyed) return@post
            isInitialized = true
            val notReady =
                status.adapterStatusMap.values.count { it.initializationState != AdapterStatus.State.READY }
            val result =
                JSONObject()
                    .put("success", notReady == 0)
                    .put("adapterCount", status.adapterStatusMap.size)
                    .put("notInitialized", notReady)
                    .put("error", if (notReady > 0) "adapter_not_initialized" else "")
            emit("admobInitialized", result)
            flushLoads()
        }
    }

    /**
     * Takes the ticket before removing the old banner, so callbacks of the removed view fail both
     * the identity and the ticket checks.
     */
    fun loadBannerNow(position: String, adUnitId: String) {
        val ticket = beginLoad("banner")
        val startedEpoch = adEpoch
        removeBanner()
        // Only exact top or bottom is kept; any other value uses the configured position, and a
        // configured value other than top also gives bottom.
        bannerPosition =
            when (position) {
                "top" -> "top"
                "bottom" -> "bottom"
                else -> if (config.admobBannerPosition == "top") "top" else "bottom"
            }
        val adView =
            AdView(activity).apply {
                this.adUnitId = adUnitId
                setAdSize(AdSize.BANNER)
            }
        bannerAdView = adView
        adView.adListener =
            object : AdListener() {
                override fun onAdLoaded() {
                    // The banner listener checks epoch, view identity and consent itself, and
                    // finishLoad checks the ticket, instead of calling acceptLoad.
                    if (destroyed || adEpoch != startedEpoch || bannerAdView !== adView) return
                    val allowed = consent
                        ?: return
                    if (!allowed.canLoadAds()) return
                    finishLoad("banner", ticket)
                    bannerLoaded = true
                    emit("adLoaded", adEventJson("banner", adUnitId))
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (destroyed || adEpoch != startedEpoch || bannerAdView !== adView) return
                    val allowed =
                        consent
                            ?: return
                    if (!allowed.canLoadAds()) return
                    finishLoad("banner", ticket)
                    bannerLoaded = false
                    emit(
                        "adFailedToLoad",
                        adEventJson("banner", adUnitId)
                            .put("code", error.code)
                            .put("message", error.message)
                    )
                }
            }
        adView.loadAd(buildAdRequest())
        // Attaching right after loadAd means a wanted banner is placed in the layout while its ad
        // is still loading.
        if (bannerWanted) attachVisibleBanner()
    }

    /**
     * Starts one interstitial load; only a result that passes acceptLoad updates the stored ad,
     * installs the show callbacks and emits an event.
     */
    private fun loadInterstitialNow(adUnitId: String) {
        val ticket = beginLoad("interstitial")
        val startedEpoch = adEpoch
        InterstitialAd.load(activity, adUnitId, buildAdRequest(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                if (!acceptLoad("interstitial", ticket, startedEpoch)) return
                finishLoad("interstitial", ticket)
                interstitialAd = ad
                ad.fullScreenContentCallback = fullScreenCallback("interstitial", adUnitId, ad)
                emit("adLoaded", adEventJson("interstitial", adUnitId))
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                if (!acceptLoad("interstitial", ticket, startedEpoch)) return
                finishLoad("interstitial", ticket)
                interstitialAd = null
                emit("adFailedToLoad", adEventJson("interstitial", adUnitId).put("code", error.code).put("message", error.message))
            }
        })
    }

    /**
     * Same flow as the interstitial load, for the rewarded format.
     */
    private fun loadRewardedNow(adUnitId: String) {
        val ticket = beginLoad("rewarded")
        val startedEpoch = adEpoch
        RewardedAd.load(activity, adUnitId, buildAdRequest(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                if (!acceptLoad("rewarded", ticket, startedEpoch)) return
                finishLoad("rewarded", ticket)
                rewardedAd = ad
                ad.fullScreenContentCallback = fullScreenCallback("rewarded", adUnitId, ad)
                emit("adLoaded", adEventJson("rewarded", adUnitId))
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                if (!acceptLoad("rewarded", ticket, startedEpoch)) return
                finishLoad("rewarded", ticket)
                rewardedAd = null
                emit("adFailedToLoad", adEventJson("rewarded", adUnitId).put("code", error.code).put("message", error.message))
            }
        })
    }

    /**
     * A granted consent starts the SDK once and flushes parked loads. A change from allowed to not
     * allowed bumps the epoch, re-parks each running load under its recorded key and then clears
     * all load tracking, ads and the timer.
     */
    private fun onConsentChanged(snapshot: ConsentSnapshot) {
        if (destroyed) return
        val wasAllowed = consentWasAllowed
        consentWasAllowed = snapshot.canRequestAds
        if (snapshot.canRequestAds) {
            initializeSdkOnce()
            flushLoads()
            return
        }
        if (wasAllowed) {

            // Raising the epoch makes every callback of loads started under the old consent ignore
            // itself.
            adEpoch += 1
            for ((format, action) in activeLoads) {
                val key = loadingKey[format].orEmpty()
                if (!pendingLoads.contains(format)) {
                    pendingLoads.put(format) { withAdPermission(format, key, action) }
                }
                emit(
                    "adDeferred",
                    adEventJson(format, "").put("error", "consent_pending")
                )
            }
            activeLoads.clear()
            loading.clear()
            loadingKey.clear()
            removeBanner()
            interstitialAd = null
            rewardedAd = null
            initialLoadsScheduled = false
            mainHandler.removeCallbacks(autoShowRunnable)
        }
        // Once consent is settled and not granted, every parked load, including those just
        // re-parked above, is reported failed with consent_required.
        if (!snapshot.inProgress) failPending("consent_required")
    }

    /**
     * Destroys the view after detaching it and resets the page padding, leaving bannerWanted
     * unchanged so a later show can load a new banner.
     */
    private fun removeBanner() {
        bannerAdView?.let { adView ->
            (adView.parent as? FrameLayout)?.removeView(adView)
            adView.destroy()
        }
        bannerAdView = null
        bannerLoaded = false
        activity.updateBannerPadding(false, bannerPosition == "top")
    }

    private fun runOnUiThread(action: () -> Unit) {
        mainHandler.post { action() }
    }

    /**
     * Cancels any pending tick first so at most one is ever queued; a new tick is posted only
     * while resumed, initialized, allowed and with an interval above zero.
     */
    private fun scheduleAutoShowInterstitial() {
        mainHandler.removeCallbacks(autoShowRunnable)
        val intervalMs = config.admobInterstitialIntervalSeconds * 1000L
        if (!destroyed &&
            resumed &&
            isInitialized &&
            canRequestAds() &&
            intervalMs > 0
        ) mainHandler.postDelayed(autoShowRunnable, intervalMs)
    }

    /**
     * Always posts, so the check runs on the main thread after the caller's current work, even
     * when called from the main thread.
     */
    private fun withAdPermission(format: String, key: String, action: () -> Unit) {
        mainHandler.post { checkAdPermission(format, key, action) }
    }

    /**
     * Checks in order: a destroyed activity, disabled ads and an earlier SDK start error all fail
     * at once.
     */
    private fun checkAdPermission(format: String, key: String, action: () -> Unit) {
        if (destroyed || activity.isDestroyed || activity.isFinishing) {
            emit("adFailedToLoad", adEventJson(format, "").put("error", "activity_destroyed"))
            return
        }
        if (!isEnabled) {
            emit("adFailedToLoad", adEventJson(format, "").put("error", "ads_disabled"))
            return
        }
        initializationError?.let { error ->
            emit("adFailedToLoad", adEventJson(format, "").put("error", error))
            return
        }

        // A repeat of the exact request already in flight is dropped as already_loading while
        // consent allows loading; a different key for the same format falls through and is parked.
        if (loading.containsKey(format) && loadingKey[format] == key) {
            val allowed = consent?.canLoadAds() == true
            if (allowed) {
                emit("adDeferred", adEventJson(format, "").put("error", "already_loading"))
                return
            }
        }
        val allowed = consent?.canLoadAds() == true
        val ready = isInitialized
        // Starts only when nothing is loading for this format; the key and action are recorded
        // before the action runs so a consent withdrawal during the load can re-park it.
        if (allowed && ready && !loading.containsKey(format)) {
            try {
                loadingKey[format] = key
                activeLoads[format] = action
                action()
            } catch (e: Exception) {
                // Rolls back the tracking for this format so a later request is not refused as
                // already loading.
                activeLoads.remove(format)
                loading.remove(format)
                emit("adFailedToLoad", adEventJson(format, "")
                    .put("error", "ad_load_failed")
                    .put("message", e.message ?: ""))
            }
            return
        }

        val snapshot = consent?.snapshot
        // A settled consent that does not allow ads rejects the request instead of parking it.
        if (snapshot != null && !snapshot.inProgress && !canRequestAds()) {
            emit("adFailedToLoad", adEventJson(format, "").put("error", "consent_required"))
            return
        }

        // Parks the request, replacing any earlier one for the same format, so only the newest
        // waits. For example, a banner request for the bottom made while one for the top is
        // loading is parked and runs after the first one finishes.
        val replacement = pendingLoads.put(format) { withAdPermission(format, key, action) }
        emit(
            "adDeferred",
            adEventJson(format, "")
                .put("error", if (replacement) "superseded" else "consent_or_sdk_pending")
        )
    }

    /**
     * Without a consent manager this is always false.
     */
    fun canRequestAds(): Boolean {
        val snapshot = consent?.snapshot ?: return false
        return snapshot.canRequestAds && !destroyed
    }

    /**
     * The fallback JSON describes the state when no consent manager exists, which happens when ads
     * were disabled at construction.
     */
    fun consentStatusJson(): JSONObject =
        consent?.json()
            ?: JSONObject()
                .put("success", false)
                .put("error", "ads_disabled")
                .put("canRequestAds", false)
                .put("consentStatus", "UNKNOWN")
                .put("privacyOptionsRequired", false)
                .put("privacyOptionsStatus", "UNKNOWN")
                .put("inProgress", false)
                .put("debugEnabled", false)

    /**
     * The destroyed flag and the epoch change come first, so callbacks arriving during teardown
     * are dropped; removing all handler messages also cancels posted checks, flushes and timer
     * ticks.
     */
    fun destroy() {
        destroyed = true
        adEpoch += 1
        mainHandler.removeCallbacksAndMessages(null)
        consent?.destroy()
        failPending("activity_destroyed")
        for (format in activeLoads.keys) {
            emit("adFailedToLoad", adEventJson(format, "").put("error", "activity_destroyed"))
        }
        activeLoads.clear()
        loading.clear()
        removeBanner()
        interstitialAd = null
        rewardedAd = null
    }

    /**
     * A disabled config gives null; the test flag then returns a fixed test unit id regardless of
     * the banner settings; otherwise the configured id is used, trimmed, only if the banner is
     * enabled and the id is not blank.
     */
    val bannerId: String?
        get() =
            when {
                !config.admobEnabled -> null
                config.admobUseTestAds -> "ca-app-pub-3940256099942544/6300978111"
                config.admobBannerEnabled && config.admobBannerUnitId.isNotBlank() -> config.admobBannerUnitId.trim()
                else -> null
            }

    /**
     * Same precedence as bannerId, for the interstitial settings.
     */
    val interstitialId: String?
        get() =
            when {
                !config.admobEnabled -> null
                config.admobUseTestAds -> "ca-app-pub-3940256099942544/1033173712"
                config.admobInterstitialEnabled && config.admobInterstitialUnitId.isNotBlank() -> config.admobInterstitialUnitId.trim()
                else -> null
            }

    /**
     * Same precedence as bannerId, for the rewarded settings.
     */
    val rewardedId: String?
        get() =
            when {
                !config.admobEnabled -> null
                config.admobUseTestAds -> "ca-app-pub-3940256099942544/5224354917"
                config.admobRewardedEnabled && config.admobRewardedUnitId.isNotBlank() -> config.admobRewardedUnitId.trim()
                else -> null
            }

    /**
     * Needs AdMob enabled plus either test ads or a non-blank app id; consent is only created when
     * this is true at construction.
     */
    val isEnabled: Boolean get() = config.admobEnabled && (config.admobUseTestAds || config.admobAppId.isNotBlank())
    val isBannerLoaded: Boolean get() = bannerLoaded
    val isInterstitialLoaded: Boolean get() = interstitialAd != null
    val isRewardedLoaded: Boolean get() = rewardedAd != null
    val isPrivacyOptionsRequired: Boolean get() = consent?.snapshot?.privacyOptionsRequired == true

    /**
     * Hides without destroying, so the loaded banner can be shown again; clearing bannerWanted
     * also stops onResume from re-attaching it.
     */
    fun hideBanner() {
        runOnUiThread {
            bannerWanted = false
            bannerAdView?.visibility = android.view.View.GONE
            activity.updateBannerPadding(false, bannerPosition == "top")
        }
    }

    /**
     * Starts nothing itself; it posts a report of the current consent status together with whether
     * the SDK has initialized.
     */
    fun initializeFromJs() {
        mainHandler.post {
            emit("adResult", consentStatusJson().put("initialized", isInitialized))
        }
    }

    /**
     * The request key joins unit id and position, so the same id at another position counts as a
     * different request.
     */
    fun loadBanner(adUnitId: String, position: String) {
        val requestUnitId = adUnitIdForRequest(config, "banner", adUnitId)
        if (!isEnabled) {
            emitAdError("adFailedToLoad", "AdMob not configured", "banner")
            return
        }
        withAdPermission("banner", "$requestUnitId|$position") { loadBannerNow(position, requestUnitId) }
    }

    fun loadInterstitial(adUnitId: String) {
        val requestUnitId = adUnitIdForRequest(config, "interstitial", adUnitId)
        if (!isEnabled) {
            emitAdError("adFailedToLoad", "AdMob not configured", "interstitial")
            return
        }
        withAdPermission("interstitial", requestUnitId) { loadInterstitialNow(requestUnitId) }
    }

    fun loadRewarded(adUnitId: String) {
        val requestUnitId = adUnitIdForRequest(config, "rewarded", adUnitId)
        if (!isEnabled) {
            emitAdError("adFailedToLoad", "AdMob not configured", "rewarded")
            return
        }
        withAdPermission("rewarded", requestUnitId) { loadRewardedNow(requestUnitId) }
    }

    /**
     * Counts page loads only when a target is set; with a target of 3, the third load resets the
     * count to 0 and shows a ready interstitial or starts loading one.
     */
    fun onPageLoaded() {
        val target = config.admobInterstitialPageCount
        if (target > 0 && ++pageLoadCounter >= target) {
            pageLoadCounter = 0
            val unitId = interstitialId
            if (unitId != null) {
                if (interstitialAd != null) showInterstitial() else loadInterstitial(unitId)
            }
        }
    }

    /**
     * Clearing resumed makes allowShow refuse and the auto-show timer stay off until onResume.
     */
    fun onPause() {
        resumed = false
        mainHandler.removeCallbacks(autoShowRunnable)
        bannerAdView?.pause()
    }

    /**
     * The posted consent resume checks resumed again, so a pause before it runs skips it.
     */
    fun onResume() {
        resumed = true
        mainHandler.post { runConsentResume(this) }
        bannerAdView?.resume()
        if (bannerWanted && bannerAdView != null) attachVisibleBanner()
        scheduleAutoShowInterstitial()
    }

    /**
     * When there is no consent manager, the safe call yields null and the current status is
     * emitted as the reset result.
     */
    fun resetConsent() {
        mainHandler.post {
            consent?.resetConsent() ?: emit("consentResetResult", consentStatusJson())
        }
    }

    /**
     * Position matching ignores case and anything other than top means bottom; an attached banner
     * is moved at once, otherwise the new position is used at the next attach.
     */
    fun setBannerPosition(position: String) {
        runOnUiThread {
            val nextPosition = if (position.equals("top", ignoreCase = true)) "top" else "bottom"
            if (bannerPosition == nextPosition) return@runOnUiThread
            bannerPosition = nextPosition
            bannerAdView?.let { adView ->
                val parent = adView.parent as? FrameLayout
                if (parent != null) {
                    parent.removeView(adView)
                    attachBanner(parent, adView)
                }
            }
        }
    }

    /**
     * Ads being disabled is checked on the caller's thread; setting bannerWanted and attaching
     * happen on the main thread.
     */
    fun showBanner() {
        if (!isEnabled) {
            emitAdError(
                "adFailedToLoad",
                "AdMob is disabled in Project Settings (Step 8: Ads). Please enable AdMob to display ads.",
                "banner"
            )
            return
        }
        runOnUiThread {
            bannerWanted = true
            attachVisibleBanner()
        }
    }

    /**
     * A missing ad starts a background load and still reports the show as failed, so the page has
     * to call again later.
     */
    fun showInterstitial() {
        if (!isEnabled) {
            emitAdError(
                "adFailedToShow",
                "AdMob is disabled in Project Settings (Step 8: Ads). Please enable AdMob to display ads.",
                "interstitial"
            )
            return
        }
        runOnUiThread {
            if (!allowShow("interstitial")) return@runOnUiThread
            if (!canShowInterstitialNow()) {
                emit("adSkipped", adEventJson("interstitial", "").put("reason", "frequency_capped"))
                return@runOnUiThread
            }
            val ad = interstitialAd
            val unitId = interstitialId
            if (ad == null) {
                if (unitId != null) {
                    loadInterstitial(unitId)
                    emit(
                        "adFailedToShow",
                        adEventJson("interstitial", unitId)
                            .put("message", "Interstitial ad is loading in background. Please try again in a few seconds.")
                    )
                } else {
                    emit(
                        "adFailedToShow",
                        adEventJson("interstitial", "")
                            .put("message", "Interstitial ad is not enabled in Project Settings.")
                    )
                }
                return@runOnUiThread
            }
            // The show time is stamped before showing, so the cooldown counts from the attempt,
            // not from the dismissal.
            lastInterstitialShowTime = System.currentTimeMillis()
            ad.show(activity)
        }
    }

    fun showPrivacyOptions() {
        mainHandler.post {
            consent?.showPrivacyOptions() ?: emit("privacyOptionsResult", consentStatusJson())
        }
    }

    /**
     * Unlike the interstitial, the rewarded show has no cooldown check.
     */
    fun showRewarded(callbackName: String? = null) {
        runOnUiThread {
            if (!allowShow("rewarded")) return@runOnUiThread
            if (!isEnabled) {
                emitAdError(
                    "adFailedToShow",
                    "AdMob is disabled in Project Settings (Step 8: Ads). Please enable AdMob to display ads.",
                    "rewarded"
                )
                return@runOnUiThread
            }
            val ad = rewardedAd
            val unitId = rewardedId
            if (ad == null) {
                if (unitId != null) {
                    loadRewarded(unitId)
                    emit(
                        "adFailedToShow",
                        adEventJson("rewarded", unitId)
                            .put("message", "Rewarded ad is loading in background. Please try again in a few seconds.")
                    )
                } else {
                    emit(
                        "adFailedToShow",
                        adEventJson("rewarded", "")
                            .put("message", "Rewarded ad is not enabled in Project Settings.")
                    )
                }
                return@runOnUiThread
            }
            // The epoch is captured at show time so a reward arriving after a consent withdrawal
            // or destroy is ignored.
            val startedEpoch = adEpoch
            ad.show(activity) { reward ->
                onRewardEarned(startedEpoch, callbackName, reward)
            }
        }
    }

    /**
     * Always emits rewardEarned first, then optionally calls a page function named by
     * callbackName.
     */
    fun onRewardEarned(
        startedEpoch: Long,
        callbackName: String?,
        reward: RewardItem
    ) {
        if (destroyed ||
            activity.isDestroyed ||
            activity.isFinishing ||
            adEpoch != startedEpoch
        ) return
        emit(
            "rewardEarned",
            JSONObject()
                .put("type", reward.type)
                .put("amount", reward.amount)
        )
        // Only plain identifier paths are inserted into the script.
        val safeCallback = callbackName?.takeIf {
            // The script runs only when activity.isTrustedPageShown() returns true and the name is
            // a dotted chain of identifiers; otherwise the method ends after the event.
            activity.isTrustedPageShown() &&
                it.matches(Regex("[A-Za-z_\$][\\w\$]*(\\.[A-Za-z_\$][\\w\$]*)*"))
        } ?: return
        // For the name game.onReward, amount 10 and type coins, the script is window.game.onReward
        // && window.game.onReward(10, "coins"), with the type written as a quoted JSON string.
        activity.webView.evaluateJavascript(
            "window.$safeCallback && " +
                "window.$safeCallback(${reward.amount}, ${JSONObject.quote(reward.type)})",
            null
        )
    }

    /**
     * Updates the existing layout params in place, so the margin on the opposite side is zeroed
     * explicitly, unlike in attachBanner, which builds new params.
     */
    fun updateBannerMargins() {
        runOnUiThread {
            val adView = bannerAdView ?: return@runOnUiThread
            val isTop = bannerPosition == "top"
            val insets = activity.systemBarInsets
            val actionBarHeight = activity.topActionBarHeight

            val params = adView.layoutParams as? FrameLayout.LayoutParams ?: return@runOnUiThread
            params.gravity = (if (isTop) Gravity.TOP else Gravity.BOTTOM) or Gravity.CENTER_HORIZONTAL

            if (isTop) {
                params.topMargin = if (actionBarHeight > 0) actionBarHeight else insets.top
                params.bottomMargin = 0
            } else {
                params.topMargin = 0
                params.bottomMargin = insets.bottom
            }
            // Assigning the params back applies the changed margins and gravity to the view.
            adView.layoutParams = params
        }
    }

    /**
     * Static helpers that take the bridge as an argument; init, onResume and flushLoads post them.
     */
    companion object {
        @JvmStatic
        fun runConsentStart(bridge: AdMobBridge) {
            bridge.consent?.start()
        }

        @JvmStatic
        fun runConsentResume(bridge: AdMobBridge) {
            // Forwards to the consent manager only while the bridge is still resumed and alive.
            if (bridge.resumed && !bridge.destroyed) bridge.consent?.onResume()
        }

        @JvmStatic
        fun runDeferredBannerLoad(bridge: AdMobBridge, adUnitId: String) {
            // Uses the configured banner position, which loadBannerNow normalizes.
            bridge.loadBanner(adUnitId, bridge.config.admobBannerPosition)
        }
    }
}
