// Stand-in for CameraX's CameraX internals, called only from androidx.camera.core.PdfLoadOrSplashRunnable kind 0.
package androidx.camera.core;

import concurrent.FutureAdapter;

public final class CameraX {
    public static void b(FutureAdapter.Resolver resolver, CameraX cameraX) {
    }
}
