// Stand-in for CameraX's Threads internals, called only from androidx.camera.core.StartPageRunnable kind 3.
package androidx.camera.core.impl.utils;

import java.util.concurrent.CountDownLatch;

public final class Threads {
    public static void a(Runnable runnable, CountDownLatch latch) {
        runnable.run();
        latch.countDown();
    }
}
