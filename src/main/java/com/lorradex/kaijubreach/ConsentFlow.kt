/*
 * Drives one consent run as a small state machine: start() asks the backend for an update, then
 * shows the required form, and settles in COMPLETE, from which privacyOptions() or reset() can
 * begin another pass. Every phase change goes through publish(), which rebuilds a ConsentSnapshot
 * from the phase plus live backend values and passes it to the changed callback only when it
 * differs. Each backend callback captures the generation current when it was issued and does
 * nothing once reset(), privacyOptions() or destroy() has bumped the counter.
 */
package com.lorradex.kaijubreach

internal class ConsentFlow(
    private val backend: ConsentBackend,
    private val changed: (ConsentSnapshot) -> Unit
) {
    /**
     * Volatile so a reader on another thread sees the latest snapshot reference.
     */
    @Volatile
    var snapshot = ConsentSnapshot()
        private set

    // Bumped on every new run so that callbacks from an older run are ignored.
    private var generation = 0
    private var phase = Phase.IDLE
    private var updateInvoked = false
    /**
     * While true, canRequestAds stays false for the whole FORM phase, so ads wait until the
     * required form has finished.
     */
    private var blockForRequiredForm = false

    fun start() {
        if (phase != Phase.IDLE) return
        phase = Phase.UPDATING
        val current = ++generation
        // updateInvoked is still false here, so this publishes inProgress with both statuses
        // UNKNOWN and canRequestAds false.
        publish()
        try {
            backend.update(
                success = {
                    if (current == generation && phase == Phase.UPDATING) {
                        updateInvoked = true
                        // Example: status REQUIRED with canRequestAds true still sets the block,
                        // because either condition alone is enough.
                        blockForRequiredForm = backend.consentStatus == "REQUIRED" || !backend.canRequestAds
                        phase = Phase.FORM
                        publish()
                        try {
                            backend.requiredForm { failure ->
                                if (current == generation && phase == Phase.FORM) {
                                    phase = Phase.COMPLETE
                                    // An empty error string marks the form as finished without
                                    // failure.
                                    publish(failure ?: "")
                                }
                            }
                        } catch (_: Exception) {
                            if (current == generation && phase == Phase.FORM) {
                                phase = Phase.COMPLETE
                                publish("consent_form_failed")
                            }
                        }
                    }
                },
                failure = { code ->
                    if (current == generation && phase == Phase.UPDATING) {
                        updateInvoked = true
                        phase = Phase.COMPLETE
                        publish(code)
                    }
                }
            )
            // Reached when update() returns. Setting the flag lets the next publish show the
            // backend's current values while the request is still pending. If a callback already
            // ran synchronously, the phase has moved on and the publish is skipped.
            updateInvoked = true
            if (current == generation && phase == Phase.UPDATING) publish()
        } catch (_: Exception) {
            if (current == generation && phase == Phase.UPDATING) {
                phase = Phase.COMPLETE
                publish("consent_update_failed")
            }
        }
    }

    fun refresh(): ConsentSnapshot {
        // Republishing picks up backend values that changed without any callback and keeps the
        // last error. After destroy() the destroyed snapshot is returned as is.
        if (phase != Phase.DESTROYED) publish(snapshot.error)
        return snapshot
    }

    fun reset(): Boolean {
        if (phase != Phase.COMPLETE) return false
        backend.reset()
        phase = Phase.IDLE
        updateInvoked = false
        // Dropping late callbacks from the finished run before start() begins a fresh run from
        // IDLE.
        generation += 1
        publish()
        start()
        return true
    }

    fun privacyOptions(done: (String?) -> Unit) {
        if (phase == Phase.DESTROYED) {
            done("activity_destroyed")
            return
        }
        if (phase != Phase.COMPLETE) {
            done("consent_in_progress")
            return
        }
        if (!snapshot.privacyOptionsRequired) {
            done("privacy_options_not_required")
            return
        }
        // Taking a new generation means only this form's callback can move OPTIONS back to
        // COMPLETE.
        val current = ++generation
        phase = Phase.OPTIONS
        publish()
        try {
            backend.privacyForm { failure ->
                if (current == generation && phase == Phase.OPTIONS) {
                    phase = Phase.COMPLETE
                    publish(failure ?: "")
                    done(failure)
                }
            }
        } catch (_: Exception) {
            // No generation check is needed here, because the exception comes straight out of this
            // call.
            phase = Phase.COMPLETE
            publish("privacy_options_failed")
            done("privacy_options_failed")
        }
    }

    fun destroy() {
        generation += 1
        phase = Phase.DESTROYED
        // Assigned directly rather than through publish(), so the changed callback is not told
        // about destruction.
        snapshot = ConsentSnapshot(error = "activity_destroyed")
    }

    private fun publish(error: String = "") {
        // Example: in FORM with blockForRequiredForm true, canRequestAds is false even when the
        // backend allows ads. In OPTIONS it is always false.
        val updating = updateInvoked && phase != Phase.IDLE && phase != Phase.DESTROYED
        val next = ConsentSnapshot(
            canRequestAds = updating &&
                (phase != Phase.FORM || !blockForRequiredForm) &&
                phase != Phase.OPTIONS && backend.canRequestAds,
            consentStatus = if (updating) backend.consentStatus else "UNKNOWN",
            privacyOptionsStatus = if (updating) backend.privacyOptionsStatus else "UNKNOWN",
            inProgress = phase == Phase.UPDATING || phase == Phase.FORM || phase == Phase.OPTIONS,
            error = error
        )
        // Equal snapshots are dropped, so repeated refresh() calls with no backend change emit
        // nothing.
        if (next != snapshot) {
            snapshot = next
            changed(next)
        }
    }

    object Phase {
        const val IDLE = 0
        const val UPDATING = 1
        const val FORM = 2
        const val OPTIONS = 3
        const val COMPLETE = 4
        const val DESTROYED = 5
    }
}
