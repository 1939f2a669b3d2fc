// Stand-in for CameraX's PreviewStreamStateObserver internals, called only from CallbackAdapter.apply.
package androidx.camera.view;

public final class PreviewStreamStateObserver {
    public void updatePreviewStreamState(PreviewView.StreamState state) {
    }
}
