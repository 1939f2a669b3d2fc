// Stand-in for CameraX's SurfaceEdge internals, called only from dispatcher cases no app path constructs.
package androidx.camera.core.processing;

public final class SurfaceEdge {
    public static void a(SurfaceEdge edge) {
    }

    public static void b(SurfaceEdge edge) {
    }
}
