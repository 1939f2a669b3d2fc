// Stands in for an androidx.core.app.ActivityRecreator internal task: constructed and posted by the recreate dispatcher.
package androidx.core.app;

public final class TokenCheckTask implements Runnable {
    public TokenCheckTask(ActivityRecreator.LifecycleCheckCallbacks callbacks, Object token) {
    }

    @Override
    public void run() {
    }
}
