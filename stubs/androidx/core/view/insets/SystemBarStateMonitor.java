// Stands in for androidx.core.view.insets.SystemBarStateMonitor: only the fields and callback its insets dispatcher uses.
package androidx.core.view.insets;

import androidx.core.graphics.Insets;

import java.util.ArrayList;

public class SystemBarStateMonitor {
    public final ArrayList<Callback> mCallbacks = new ArrayList<>();
    public Insets mInsets;
    public Insets mInsetsIgnoringVisibility;

    public interface Callback {
        void onInsetsChanged(Insets insets, Insets insetsIgnoringVisibility);
    }
}
