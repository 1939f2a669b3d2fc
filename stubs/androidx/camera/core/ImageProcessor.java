// Stand-in for CameraX's ImageProcessor: only its Request type, cast to in ThreeArgCallbackRunnable kind 0.
package androidx.camera.core;

public interface ImageProcessor {
    interface Request {
    }
}
