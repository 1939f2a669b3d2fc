// Stands in for androidx.core.view.OnApplyWindowInsetsListener: takes a view's window insets and returns what is left of them.
package androidx.core.view;

import android.view.View;

public interface OnApplyWindowInsetsListener {
    WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets);
}
