// Stand-in for CameraX's InternalImageProcessor internals, called only from ThreeArgCallbackRunnable kind 0.
package androidx.camera.core.processing;

import androidx.camera.core.ImageProcessor;

import concurrent.FutureAdapter;

public final class InternalImageProcessor {
    public static void b(InternalImageProcessor processor, ImageProcessor.Request request,
                         FutureAdapter.Completer completer) {
    }
}
