// Stand-in for a CameraX-internal type that DeferrableSurfaces acts on, only cast to in androidx.activity.DispatchRunnable kind 1.
package androidx.camera.core.impl;

public final class DeferrableSurfacesTarget {
}
