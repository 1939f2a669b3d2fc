// Stands in for an androidx.core.app.ActivityRecreator internal task: takes the recreate callbacks off the application.
package androidx.core.app;

import android.app.Application;

public final class UnregisterCallbacksTask implements Runnable {
    private final Application application;
    private final ActivityRecreator.LifecycleCheckCallbacks callbacks;

    public UnregisterCallbacksTask(Application application, ActivityRecreator.LifecycleCheckCallbacks callbacks) {
        this.application = application;
        this.callbacks = callbacks;
    }

    @Override
    public void run() {
        application.unregisterActivityLifecycleCallbacks(callbacks);
    }
}
