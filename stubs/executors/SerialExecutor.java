// Stand-in for a serial executor's internals (androidx): only the runner's scheduleNext, called from androidx.camera.core.x_2.
package executors;

public final class SerialExecutor {
    public static final class Runner {
        public void scheduleNext() {
        }
    }
}
