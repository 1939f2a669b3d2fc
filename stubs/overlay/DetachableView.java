// Stands in for overlay.DetachableView, a library-internal holder: only the view its detach dispatcher removes.
package overlay;

import android.view.View;

public class DetachableView {
    public View view;
}
