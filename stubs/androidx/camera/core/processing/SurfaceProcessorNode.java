// Stand-in for CameraX's SurfaceProcessorNode internals, called only from ThreeArgCallbackRunnable kind 1.
package androidx.camera.core.processing;

import java.util.Map;

public final class SurfaceProcessorNode {
    public static void a(SurfaceProcessorNode node, SurfaceEdge edge, Map.Entry entry) {
    }
}
