/*
 * Adapts the UMP ConsentInformation API into the ConsentBackend that ConsentFlow drives, and turns
 * each snapshot the flow publishes into a bridge event and a floating privacy-options button. The
 * automatic flow starts with start(). A required form requested while the activity is below
 * RESUMED is parked in pendingForm and run by onResume(). Manual requests from the bridge,
 * resetConsent() and showPrivacyOptions(), are screened against activity state and answered
 * through emit with the JSON built by json(). destroy() must run when the activity goes away, so
 * the flow ignores late callbacks and any waiting privacy request gets its result.
 */
package com.lorradex.kaijubreach

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import org.json.JSONObject

/**
 * Owns both the automatic UMP consent update and manual privacy-options form.
 *
 * Provider status is mapped to app-owned strings before it reaches the bridge.
 */
internal class ConsentManager(
    private val activity: WebViewActivity,
    private val config: WebViewActivity.DisplayConfig,
    private val emit: (String, JSONObject) -> Unit,
    private val changed: (ConsentSnapshot) -> Unit
) {
    private val information = UserMessagingPlatform.getConsentInformation(activity.applicationContext)
    /**
     * Debug settings apply only when test ads and UMP debugging are both enabled.
     */
    val debugEnabled = config.admobUseTestAds && config.umpDebugEnabled
    private val backend = object : ConsentBackend {
        override val canRequestAds: Boolean
            get() = information.canRequestAds()

        override val consentStatus: String
            get() = when (information.consentStatus) {
                ConsentInformation.ConsentStatus.NOT_REQUIRED -> "NOT_REQUIRED"
                ConsentInformation.ConsentStatus.REQUIRED -> "REQUIRED"
                ConsentInformation.ConsentStatus.OBTAINED -> "OBTAINED"
                else -> "UNKNOWN"
            }

        override val privacyOptionsStatus: String
            get() = information.privacyOptionsRequirementStatus.name

        override fun update(success: () -> Unit, failure: (String) -> Unit) {
            val parameters = ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(config.admobUnderAgeOfConsent == 1)
            if (debugEnabled) {
                val debug = ConsentDebugSettings.Builder(activity).apply {
                    config.umpTestDeviceIds.forEach { addTestDeviceHashedId(it) }
                    // An unrecognised geography string turns debug geography off.
                    setDebugGeography(when (config.umpDebugGeography) {
                        "EEA" -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
                        "REGULATED_US_STATE" ->
                            ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_REGULATED_US_STATE
                        "OTHER" -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_OTHER
                        else -> ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED
                    })
                }.build()
                parameters.setConsentDebugSettings(debug)
            }
            information.requestConsentInfoUpdate(activity, parameters.build(), success) { error ->
                onConsentUpdateResult(failure, error)
            }
        }

        override fun requiredForm(done: (String?) -> Unit) {
            val presentForm: () -> Unit = { showRequiredForm(this@ConsentManager, done) }
            // The form is only presented to a resumed activity; otherwise presentation waits for
            // onResume().
            if (activity.lifecycle.currentState >= androidx.lifecycle.Lifecycle.State.RESUMED) {
                presentForm()
            } else {
                pendingForm = presentForm
            }
        }

        override fun privacyForm(done: (String?) -> Unit) {
            UserMessagingPlatform.showPrivacyOptionsForm(activity) { error ->
                if (error != null) {
                    Log.w("ConsentManager", "Privacy options ${error.errorCode}: ${error.message}")
                }
                // Provider error details go only to the log; the flow receives a fixed code.
                done(if (error == null) null else "privacy_options_failed")
            }
        }

        override fun reset() {
            information.reset()
        }
    }
    /**
     * Snapshot changes are routed through the companion so button, bridge event and outer callback
     * update in a fixed order.
     */
    private val flow = ConsentFlow(backend) { snapshot -> onFlowChanged(this, snapshot) }
    private var privacyButton: TextView? = null
    private var pendingForm: (() -> Unit)? = null
    /**
     * Non-null while a privacy form is open; it blocks a second request and lets destroy() answer
     * the waiting caller.
     */
    private var pendingPrivacyResult: ((String?) -> Unit)? = null
    private var destroyed = false

    val snapshot: ConsentSnapshot get() = flow.snapshot

    fun start() {
        if (destroyed || activity.isFinishing || activity.isDestroyed) return
        flow.start()
    }

    fun canLoadAds(): Boolean =
        !destroyed && !activity.isFinishing && !activity.isDestroyed && flow.refresh().canRequestAds

    fun destroy() {
        destroyed = true
        pendingForm = null
        // Destroying the flow first bumps its generation, so the privacy form's later callback is
        // ignored. The result sent below then carries the destroyed snapshot.
        flow.destroy()
        pendingPrivacyResult?.invoke("activity_destroyed")
        pendingPrivacyResult = null
        privacyButton?.let { (it.parent as? FrameLayout)?.removeView(it) }
        privacyButton = null
    }

    private fun updatePrivacyButton(snapshot: ConsentSnapshot) {
        if (destroyed || activity.isFinishing || activity.isDestroyed) return
        if (!snapshot.privacyOptionsRequired) {
            privacyButton?.visibility = View.GONE
            return
        }
        val root = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        val density = activity.resources.displayMetrics.density
        fun dp(value: Int): Int = (value * density).toInt()
        // The button is created and added to the content root once, then reused on every later
        // update.
        val button = privacyButton ?: TextView(activity).apply {
            text = activity.getString(R.string.ads_privacy_options)
            contentDescription = text
            textSize = 12f
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setPadding(dp(12), 0, dp(12), 0)
            minimumHeight = dp(48)
            background = GradientDrawable().apply {
                cornerRadius = dp(24).toFloat()
                setColor(0xDD303030.toInt())
            }
            elevation = dp(4).toFloat()
            setOnClickListener { showPrivacyOptions() }
            root.addView(this)
            privacyButton = this
        }
        // Placed below the status bar and the top action bar. Example: at density 2.0, an inset of
        // 48 px and a bar of 112 px give a margin of 168 px.
        val topMargin = activity.systemBarInsets.top + activity.topActionBarHeight + dp(4)
        button.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            dp(48),
            Gravity.TOP or Gravity.END
        ).apply {
            this.topMargin = topMargin
            marginEnd = dp(8)
        }
        button.visibility = View.VISIBLE
        // Disabled while any consent step is running, matching the flow's own rejection of
        // overlapping requests.
        button.isEnabled = !snapshot.inProgress
        button.bringToFront()
    }

    fun resetConsent() {
        val rejected = when {
            destroyed || activity.isDestroyed || activity.isFinishing -> "activity_destroyed"
            // Resetting consent is only allowed in debug mode.
            !debugEnabled -> "debug_disabled"
            else -> null
        }
        if (rejected != null) {
            emit("consentResetResult", json(snapshot, rejected))
            return
        }
        try {
            emit(
                "consentResetResult",
                json(error = if (flow.reset()) "" else "consent_in_progress")
            )
        } catch (_: Exception) {
            emit("consentResetResult", json(snapshot, "consent_reset_failed"))
        }
    }

    fun showPrivacyOptions() {
        val rejected = when {
            destroyed || activity.isDestroyed || activity.isFinishing -> "activity_destroyed"
            activity.lifecycle.currentState < androidx.lifecycle.Lifecycle.State.RESUMED ->
                "activity_not_resumed"
            // Only one privacy request may be waiting at a time.
            pendingPrivacyResult != null -> "consent_in_progress"
            else -> null
        }
        if (rejected != null) {
            emit("privacyOptionsResult", json(snapshot, rejected))
            return
        }
        val callback: (String?) -> Unit = { error ->
            pendingPrivacyResult = null
            emit("privacyOptionsResult", json(snapshot, error ?: ""))
        }
        // Stored before the call, because the flow may reject and invoke the callback
        // synchronously, which clears it again.
        pendingPrivacyResult = callback
        flow.privacyOptions(callback)
    }

    fun json(snapshot: ConsentSnapshot = this.snapshot, error: String = snapshot.error): JSONObject =
        JSONObject().apply {
            // Success is derived purely from the error being empty.
            put("success", error.isEmpty())
            put("error", error)
            put("canRequestAds", snapshot.canRequestAds)
            put("consentStatus", snapshot.consentStatus)
            put("privacyOptionsRequired", snapshot.privacyOptionsRequired)
            put("privacyOptionsStatus", snapshot.privacyOptionsStatus)
            put("inProgress", snapshot.inProgress)
            put("debugEnabled", debugEnabled)
        }

    fun onResume() {
        if (destroyed) return
        val continuation = pendingForm
        // Cleared before invoking so a parked form runs at most once.
        pendingForm = null
        continuation?.invoke()
        // Reapplies visibility and margins, since insets and bar height may have changed while
        // paused.
        updatePrivacyButton(snapshot)
    }

    companion object {
        @JvmStatic
        fun onFlowChanged(manager: ConsentManager, snapshot: ConsentSnapshot) {
            manager.updatePrivacyButton(snapshot)
            manager.emit("consentStatusChanged", manager.json(snapshot))
            manager.changed(snapshot)
        }

        @JvmStatic
        fun onConsentUpdateResult(failure: (String) -> Unit, error: FormError) {
            Log.w("ConsentManager", "Consent update ${error.errorCode}: ${error.message}")
            // The FormError's code and message are logged and replaced by a fixed failure code.
            failure("consent_update_failed")
        }

        @JvmStatic
        fun showRequiredForm(manager: ConsentManager, done: (String?) -> Unit) {
            // A throw while loading is reported through done as a failed form, so the flow still
            // reaches COMPLETE.
            try {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(manager.activity) { error ->
                    if (error != null) {
                        Log.w("ConsentManager", "Consent form ${error.errorCode}: ${error.message}")
                    }
                    done(if (error == null) null else "consent_form_failed")
                }
            } catch (error: Exception) {
                Log.w("ConsentManager", "Could not present consent form", error)
                done("consent_form_failed")
            }
        }
    }
}
