// Stand-in for CameraX's LiveDataObservable internals, called only from androidx.camera.core.PopupOrErrorRunnable kind 1.
package androidx.camera.core.impl;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class LiveDataObservable {
    public static void c(LiveDataObservable observable, CallbackToFutureAdapter.Resolver resolver) {
    }
}
