// Stand-in for CameraX's ProcessCameraProvider: a provider future that is already done, and binding that opens no camera.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import capture.CameraSession;

import java.util.concurrent.Executor;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private ProcessCameraProvider() {
    }

    public static CameraSession<ProcessCameraProvider> getInstance(Context context) {
        return new CameraSession<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public ProcessCameraProvider get() {
                return INSTANCE;
            }
        };
    }

    public void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
    }

    public void unbindAll() {
    }
}
