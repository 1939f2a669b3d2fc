// Stands in for an androidx.core.app.ActivityRecreator internal task (as compat.UnregisterCallbacksTask): takes the recreate callbacks off the application.
package compat;

import android.app.Application;

public final class UnregisterCallbacksTask implements Runnable {
    private final Application application;
    private final RecreateHelper.Callbacks callbacks;

    public UnregisterCallbacksTask(Application application, RecreateHelper.Callbacks callbacks) {
        this.application = application;
        this.callbacks = callbacks;
    }

    @Override
    public void run() {
        application.unregisterActivityLifecycleCallbacks(callbacks);
    }
}
