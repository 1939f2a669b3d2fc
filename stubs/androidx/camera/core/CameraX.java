// Stand-in for CameraX's CameraX internals, called only from androidx.camera.core.PdfLoadOrSplashRunnable kind 0.
package androidx.camera.core;

import androidx.concurrent.futures.CallbackToFutureAdapter;

public final class CameraX {
    public static void b(CallbackToFutureAdapter.Resolver resolver, CameraX cameraX) {
    }
}
