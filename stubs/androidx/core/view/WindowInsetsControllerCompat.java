// Stands in for androidx.core.view.WindowInsetsControllerCompat: delegates to the framework WindowInsetsController (API 30+).
package androidx.core.view;

import android.view.WindowInsetsController;

public class WindowInsetsControllerCompat {
    public static final int BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;

    private final WindowInsetsController controller;

    /**
     * Unlike androidx's public (Window, View) constructor, this one is package-private and wraps a
     * framework controller.
     */
    WindowInsetsControllerCompat(WindowInsetsController controller) {
        this.controller = controller;
    }

    public void hide(int types) {
        controller.hide(types);
    }

    public void show(int types) {
        controller.show(types);
    }

    public int getSystemBarsBehavior() {
        return controller.getSystemBarsBehavior();
    }

    public void setSystemBarsBehavior(int behavior) {
        controller.setSystemBarsBehavior(behavior);
    }
}
