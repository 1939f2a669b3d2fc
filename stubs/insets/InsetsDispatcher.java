// Stands in for androidx.core's system-bar insets monitor (as insets.InsetsDispatcher): only the fields and listener its insets dispatcher uses.
package insets;

import androidx.core.graphics.Insets;

import java.util.ArrayList;

public class InsetsDispatcher {
    public final ArrayList<Listener> listeners = new ArrayList<>();
    public Insets currentInsets;
    public Insets ignoringVisibilityInsets;

    public interface Listener {
        void onInsetsChanged(Insets insets, Insets insetsIgnoringVisibility);
    }
}
