// Stand-in for CameraX's ImageReaderProxy: only its listener type, cast to in androidx.camera.core.PdfLoadOrSplashRunnable kind 1.
package androidx.camera.core.impl;

public interface ImageReaderProxy {
    interface OnImageAvailableListener {
    }
}
