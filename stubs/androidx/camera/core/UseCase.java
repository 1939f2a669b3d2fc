// Stand-in for CameraX's UseCase: the common type of the use cases bound to a camera.
package androidx.camera.core;

public abstract class UseCase {
}
