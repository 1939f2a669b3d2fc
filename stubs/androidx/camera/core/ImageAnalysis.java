// Stand-in for CameraX's ImageAnalysis internals, called only from androidx.camera.core.PopupOrErrorRunnable kind 0.
package androidx.camera.core;

public final class ImageAnalysis {
    public static void b(SafeCloseImageReaderProxy first, SafeCloseImageReaderProxy second) {
    }
}
