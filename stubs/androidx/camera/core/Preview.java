// Stand-in for CameraX's Preview use case: built, given a surface provider and bound; it shows no frames.
package androidx.camera.core;

public final class Preview extends UseCase {
    Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public void notifyReset() {
    }

    public static void c(SurfaceProvider surfaceProvider, SurfaceRequest request) {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }

    public interface SurfaceProvider {
    }
}
