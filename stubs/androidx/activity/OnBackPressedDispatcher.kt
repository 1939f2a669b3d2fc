// Stands in for androidx.activity.OnBackPressedDispatcher (and its addCallback extension): hands a back press to the newest callback, else to the fallback.
package androidx.activity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class OnBackPressedDispatcher(private val fallbackOnBackPressed: Runnable) {
    private val callbacks = ArrayList<OnBackPressedCallback>()

    /** The callback stays until the owner is destroyed; one added to a destroyed owner is ignored. */
    fun addCallback(owner: LifecycleOwner, callback: OnBackPressedCallback) {
        val lifecycle = owner.lifecycle
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) return
        callbacks.add(callback)
        lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) callbacks.remove(callback)
        })
    }

    fun onBackPressed() {
        val callback = callbacks.lastOrNull()
        if (callback != null) {
            callback.handleOnBackPressed()
        } else {
            fallbackOnBackPressed.run()
        }
    }
}

fun OnBackPressedDispatcher.addCallback(
    owner: LifecycleOwner,
    onBackPressed: OnBackPressedCallback.() -> Unit,
): OnBackPressedCallback {
    val callback = object : OnBackPressedCallback() {
        override fun handleOnBackPressed() {
            onBackPressed()
        }
    }
    addCallback(owner, callback)
    return callback
}
