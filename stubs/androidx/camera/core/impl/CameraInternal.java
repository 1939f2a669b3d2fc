// Stand-in for CameraX's CameraInternal, only cast to in androidx.camera.core.StartPageRunnable kind 2.
package androidx.camera.core.impl;

public interface CameraInternal {
}
