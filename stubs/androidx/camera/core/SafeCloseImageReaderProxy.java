// Stand-in for CameraX's SafeCloseImageReaderProxy, only cast to in androidx.camera.core.j_2 kind 0.
package androidx.camera.core;

public final class SafeCloseImageReaderProxy {
}
