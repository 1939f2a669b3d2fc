// A compiled lambda of the page-grid dialog (kind 3): its window-insets listener, which pads the sheet's root above the navigation bar.
package androidx.camera.camera2.interop;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class SheetInsetsListener implements OnApplyWindowInsetsListener {
    public SheetInsetsListener(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(final View view, final WindowInsetsCompat insets) {
        // The sheet sits at the bottom edge, so only the bottom system-bar inset is applied.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bars.bottom);
        return insets;
    }

    public final int kind;
    public final Object target;
}
