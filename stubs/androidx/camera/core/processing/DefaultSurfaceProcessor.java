// Stand-in for CameraX's DefaultSurfaceProcessor internals, called only from dispatcher cases no app path constructs.
package androidx.camera.core.processing;

import androidx.camera.core.SurfaceOutput;

public final class DefaultSurfaceProcessor {
    public static void g(DefaultSurfaceProcessor processor, SurfaceOutput output) {
    }

    public static void m(DefaultSurfaceProcessor processor, Runnable first, Runnable second) {
    }
}
