// Stand-in for CameraX's DualSurfaceProcessorNode internals, called only from SwitchedRunnable kind 1.
package androidx.camera.core.processing.concurrent;

public final class DualSurfaceProcessorNode {
    public static void a(DualSurfaceProcessorNode node) {
    }
}
