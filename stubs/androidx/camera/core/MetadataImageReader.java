// Stand-in for CameraX's MetadataImageReader internals, called only from androidx.camera.core.PdfLoadOrSplashRunnable kind 1.
package androidx.camera.core;

import androidx.camera.core.impl.ImageReaderProxy;

public final class MetadataImageReader {
    public static void a(MetadataImageReader reader, ImageReaderProxy.OnImageAvailableListener listener) {
    }
}
