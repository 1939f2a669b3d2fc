// Stand-in for CameraX's Futures internals, called only from dispatcher cases no app path constructs.
package androidx.camera.core.impl.utils.futures;

import capture.CameraSession;

import concurrent.FutureAdapter;

import java.util.concurrent.ScheduledFuture;

public final class Futures {
    public static void b(ScheduledFuture future) {
    }

    public static Object f(CameraSession future, FutureAdapter.Completer completer) {
        return null;
    }

    public static void g(FutureAdapter.Resolver resolver) {
    }

    public static void i(ScheduledFuture future) {
    }
}
