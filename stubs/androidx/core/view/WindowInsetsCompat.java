// Stands in for androidx.core.view.WindowInsetsCompat: wraps the framework WindowInsets (API 30+).
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public class WindowInsetsCompat {
    // Insets that a listener has used up, so nothing is passed on.
    public static final WindowInsetsCompat CONSUMED = new WindowInsetsCompat(WindowInsets.CONSUMED);

    public final Impl impl;

    /**
     * Null insets are kept here and fail only when first read, whereas androidx's
     * toWindowInsetsCompat rejects null at once.
     */
    WindowInsetsCompat(WindowInsets insets) {
        impl = new Impl(insets);
    }

    public Insets getInsets(int typeMask) {
        return impl.getInsets(typeMask);
    }

    public static final class Impl {
        final WindowInsets insets;

        Impl(WindowInsets insets) {
            this.insets = insets;
        }

        public Insets getInsets(int typeMask) {
            return toInsets(insets.getInsets(typeMask));
        }

        public Insets getInsetsIgnoringVisibility(int typeMask) {
            return toInsets(insets.getInsetsIgnoringVisibility(typeMask));
        }

        private static Insets toInsets(android.graphics.Insets insets) {
            return Insets.of(insets.left, insets.top, insets.right, insets.bottom);
        }
    }

    public static final class Type {
        public static int systemBars() {
            return WindowInsets.Type.systemBars();
        }
    }
}
