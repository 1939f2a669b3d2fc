package androidx.camera.core

import androidx.activity.ComponentActivity
import androidx.concurrent.futures.CallbackToFutureAdapter

import com.lorradex.kaijubreach.ShareRunnable

import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * Callback with two uses: a surface-request resolver for [seed], and a file handler that runs
 * [ShareRunnable] for the given file on a new thread.
 */
class FileSaveCallback(val seed: String, val owner: Any) : CallbackToFutureAdapter.Resolver<Any?>, (Any?) -> Any? {

    /**
     * Here owner must be an AtomicReference, or the cast throws.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? =
        SurfaceRequest.h(owner as AtomicReference<*>, seed, completer)

    /**
     * The share starts on a new thread, so Unit is returned at once, before the file is handled.
     */
    override operator fun invoke(p1: Any?): Any? {
        val activity = owner as ComponentActivity
        val file = p1 as File
        Thread(ShareRunnable(activity, seed, file)).start()
        return Unit
    }
}
