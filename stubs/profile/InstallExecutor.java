// Stands in for androidx.profileinstaller's direct executor (as profile.InstallExecutor): runs each task on the calling thread.
package profile;

import java.util.concurrent.Executor;

public class InstallExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
