// Stands in for androidx.profileinstaller's direct executor: runs each task on the calling thread.
package androidx.profileinstaller;

import java.util.concurrent.Executor;

public class InstallExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
