// Stand-in for CameraX's SurfaceRequest internals, called only from dispatcher cases no app path constructs.
package androidx.camera.core;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.atomic.AtomicReference;

public final class SurfaceRequest {
    public static void a(TransformationInfoListener listener, TransformationInfo info) {
    }

    public static Object c(AtomicReference reference, String tag, CallbackToFutureAdapter.Completer completer) {
        reference.set(completer);
        return tag;
    }

    public static void d(SurfaceRequest request) {
    }

    public static Object h(AtomicReference reference, String tag, CallbackToFutureAdapter.Completer completer) {
        reference.set(completer);
        return tag;
    }

    public static void i(TransformationInfoListener listener, TransformationInfo info) {
    }

    public interface TransformationInfoListener {
    }

    public static final class TransformationInfo {
    }
}
