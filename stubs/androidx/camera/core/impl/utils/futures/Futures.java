// Stand-in for CameraX's Futures internals, called only from dispatcher cases no app path constructs.
package androidx.camera.core.impl.utils.futures;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ScheduledFuture;

public final class Futures {
    public static void b(ScheduledFuture future) {
    }

    public static Object f(ListenableFuture future, CallbackToFutureAdapter.Completer completer) {
        return null;
    }

    public static void g(CallbackToFutureAdapter.Resolver resolver) {
    }

    public static void i(ScheduledFuture future) {
    }
}
