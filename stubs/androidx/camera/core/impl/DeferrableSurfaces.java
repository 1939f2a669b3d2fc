// Stand-in for CameraX's DeferrableSurfaces internals, called only from androidx.activity.DispatchRunnable kind 1.
package androidx.camera.core.impl;

import c5.a_2;

public final class DeferrableSurfaces {
    public static void b(a_2 target) {
    }
}
