// Stand-in for CameraX's SurfaceOutput, only cast to in dispatcher cases no app path constructs.
package androidx.camera.core;

public interface SurfaceOutput {
}
