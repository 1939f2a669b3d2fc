// Stand-in for CameraX's CameraStateRegistry: only its listener type, called from androidx.camera.core.SingleTargetRunnable kind 2.
package androidx.camera.core.impl;

public final class CameraStateRegistry {
    public interface OnOpenAvailableListener {
        void onOpenAvailable();
    }
}
