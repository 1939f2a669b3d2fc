// Stand-in for CameraX's TakePictureRequest internals, called only from androidx.camera.core.PdfLoadOrSplashRunnable kind 2.
package androidx.camera.core.imagecapture;

import androidx.camera.core.ImageCapture;

public final class TakePictureRequest {
    public static void b(TakePictureRequest request, ImageCapture.OutputFileResults results) {
    }
}
