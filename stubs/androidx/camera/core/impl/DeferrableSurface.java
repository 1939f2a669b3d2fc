// Stand-in for CameraX's DeferrableSurface internals, called only from androidx.activity.DispatchRunnable kind 3.
package androidx.camera.core.impl;

public class DeferrableSurface {
    public void decrementUseCount() {
    }
}
