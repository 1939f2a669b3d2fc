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
public final class x_2 implements Runnable {
    public x_2(final int kind, final Object target, final Object arg) {
        this.s = kind;
        this.t = target;
        this.u = arg;
    }

    @Override
    public final void run() {
        switch (s) {
            case 0: {
                Preview.c((Preview.SurfaceProvider) t, (SurfaceRequest) u);
                break;
            }
            case 1: {
                SurfaceRequest.i(
                        (SurfaceRequest.TransformationInfoListener) t,
                        (SurfaceRequest.TransformationInfo) u
                );
                break;
            }
            case 2: {
                CameraRepository.a((CameraRepository) t, (CameraInternal) u);
                break;
            }
            case 3: {
                Threads.a((Runnable) t, (CountDownLatch) u);
                break;
            }
            case 4: {
                DefaultSurfaceProcessor.g((DefaultSurfaceProcessor) t, (SurfaceOutput) u);
                break;
            }
            case 5: {
                SurfaceProcessorWithExecutor.b(
                        (SurfaceProcessorWithExecutor) t, (SurfaceRequest) u
                );
                break;
            }
            case 6: {
                ((MaterialButton) t).setIcon((Drawable) u);
                break;
            }
            case 7: {
                WebViewActivity.loadStartPage((WebViewActivity) t, (String) u);
                break;
            }
            default: {
                // The next task is scheduled in finally, so the serial chain keeps going even when
                // a task throws. The exception still propagates afterwards.
                SerialExecutor.Runner runner = (SerialExecutor.Runner) t;
                Runnable runnable = (Runnable) u;
                try {
                    runnable.run();
                } finally {
                    runner.scheduleNext();
                }
                break;
            }
        }
    }

    public final int s;
    public final Object t;
    public final Object u;
}
