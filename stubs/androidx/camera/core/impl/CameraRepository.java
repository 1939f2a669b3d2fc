// Stand-in for CameraX's CameraRepository internals, called only from androidx.camera.core.StartPageRunnable kind 2.
package androidx.camera.core.impl;

public final class CameraRepository {
    public static void a(CameraRepository repository, CameraInternal camera) {
    }
}
