// Stand-in for CameraX's SafeCloseImageReaderProxy, only cast to in androidx.camera.core.PopupOrErrorRunnable kind 0.
package androidx.camera.core;

public final class SafeCloseImageReaderProxy {
}
