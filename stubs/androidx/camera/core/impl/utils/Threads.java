// Stand-in for CameraX's Threads internals, called only from androidx.camera.core.x_2 kind 3.
package androidx.camera.core.impl.utils;

import java.util.concurrent.CountDownLatch;

public final class Threads {
    public static void a(Runnable runnable, CountDownLatch latch) {
        runnable.run();
        latch.countDown();
    }
}
