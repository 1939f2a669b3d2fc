/*
 * Packs one deferred call into a Runnable: the constructor stores a kind code, a target and one
 * argument, and run() later casts both to the types that kind expects and makes that single call.
 * Codes 0 through 7 each pick a fixed call. Any other code treats the target as a serial
 * executor's runner and the argument as the task it runs. A target or argument of the wrong type
 * fails with a ClassCastException when run, not when built.
 */
package androidx.camera.core;

import android.graphics.drawable.Drawable;

import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.CameraRepository;
import androidx.camera.core.impl.utils.Threads;
import androidx.camera.core.processing.DefaultSurfaceProcessor;
import androidx.camera.core.processing.SurfaceProcessorWithExecutor;

import com.google.android.material.button.MaterialButton;
import com.lorradex.kaijubreach.WebViewActivity;

import executors.SerialExecutor;

import java.util.concurrent.CountDownLatch;

/**
 * Dispatches on the kind code with a target and one argument.
 */
public final class StartPageRunnable implements Runnable {
    /**
     * Nothing is checked here; whether the kind matches the target and argument types is tested
     * only by the casts in run().
     */
    public StartPageRunnable(final int kind, final Object target, final Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        // A negative kind, or one above 7, falls through to the default branch and is read as a
        // serial executor task.
        switch (kind) {
            case 0: {
                Preview.c((Preview.SurfaceProvider) target, (SurfaceRequest) arg);
                break;
            }
            case 1: {
                SurfaceRequest.i(
                        (SurfaceRequest.TransformationInfoListener) target,
                        (SurfaceRequest.TransformationInfo) arg
                );
                break;
            }
            case 2: {
                CameraRepository.a((CameraRepository) target, (CameraInternal) arg);
                break;
            }
            case 3: {
                Threads.a((Runnable) target, (CountDownLatch) arg);
                break;
            }
            case 4: {
                DefaultSurfaceProcessor.g((DefaultSurfaceProcessor) target, (SurfaceOutput) arg);
                break;
            }
            case 5: {
                SurfaceProcessorWithExecutor.b(
                        (SurfaceProcessorWithExecutor) target, (SurfaceRequest) arg
                );
                break;
            }
            // The only case that calls a method on the target itself rather than a static helper.
            case 6: {
                ((MaterialButton) target).setIcon((Drawable) arg);
                break;
            }
            case 7: {
                WebViewActivity.loadStartPage((WebViewActivity) target, (String) arg);
                break;
            }
            default: {
                // The next task is scheduled in finally, so the serial chain keeps going even when
                // a task throws. The exception still propagates afterwards.
                SerialExecutor.Runner runner = (SerialExecutor.Runner) target;
                Runnable runnable = (Runnable) arg;
                try {
                    runnable.run();
                } finally {
                    runner.scheduleNext();
                }
                break;
            }
        }
    }

    /**
     * All three fields are final and public, so they are fixed at construction and readable from
     * outside.
     */
    public final int kind;
    public final Object target;
    public final Object arg;
}
