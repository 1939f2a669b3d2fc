// Stand-in for CameraX's CameraStateRegistry: only its listener type, called from androidx.camera.core.y_2 kind 2.
package androidx.camera.core.impl;

public final class CameraStateRegistry {
    public interface OnOpenAvailableListener {
        void onOpenAvailable();
    }
}
