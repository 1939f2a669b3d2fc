// Stand-in for Guava's ListenableFuture (also named async.PendingResult): the future that ProcessCameraProvider.getInstance hands out.
package capture;

import java.util.concurrent.Executor;

public interface CameraSession<V> {
    void addListener(Runnable listener, Executor executor);

    V get();
}
