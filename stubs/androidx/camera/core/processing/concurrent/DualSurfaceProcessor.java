// Stand-in for CameraX's DualSurfaceProcessor internals, called only from androidx.camera.core.PdfLoadOrSplashRunnable kind 3.
package androidx.camera.core.processing.concurrent;

import androidx.camera.core.SurfaceOutput;

public final class DualSurfaceProcessor {
    public static void f(DualSurfaceProcessor processor, SurfaceOutput output) {
    }
}
