// Stand-in for CameraX's DeferrableSurfaces internals, called only from androidx.activity.DispatchRunnable kind 1.
package androidx.camera.core.impl;

public final class DeferrableSurfaces {
    public static void b(DeferrableSurfacesTarget target) {
    }
}
