// Stands in for an androidx.core.app.ActivityRecreator internal task (as compat.TokenCheckTask): constructed and posted by the recreate dispatcher.
package compat;

public final class TokenCheckTask implements Runnable {
    public TokenCheckTask(RecreateHelper.Callbacks callbacks, Object token) {
    }

    @Override
    public void run() {
    }
}
