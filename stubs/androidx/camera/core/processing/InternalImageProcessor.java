// Stand-in for CameraX's InternalImageProcessor internals, called only from ThreeArgCallbackRunnable kind 0.
package androidx.camera.core.processing;

import androidx.camera.core.ImageProcessor;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class InternalImageProcessor {
    public static void b(InternalImageProcessor processor, ImageProcessor.Request request,
                         CallbackToFutureAdapter.Completer completer) {
    }
}
