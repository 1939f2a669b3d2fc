// Stand-in for a serial executor's internals (androidx): only the runner's scheduleNext, called from androidx.camera.core.StartPageRunnable.
package executors;

public final class SerialExecutor {
    public static final class Runner {
        public void scheduleNext() {
        }
    }
}
