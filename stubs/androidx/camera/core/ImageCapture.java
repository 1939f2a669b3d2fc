// Stand-in for CameraX's ImageCapture: takePicture writes a small plain JPEG to the given file and reports it saved.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    ImageCapture() {
    }

    /**
     * Unlike CameraX, which captures a frame from the bound camera, this writes a 64 by 48 gray
     * JPEG to the options' file, whether or not any camera is bound.
     */
    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(options.file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
        } catch (IOException e) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Cannot save capture", e)));
        } finally {
            bitmap.recycle();
        }
    }

    public static Object a(List list) {
        return null;
    }

    public static void d(ImageCapture imageCapture, Executor executor, OnImageCapturedCallback callback) {
    }

    public static void e(ImageCapture imageCapture, OutputFileOptions options, Executor executor,
                         OnImageSavedCallback callback) {
        imageCapture.takePicture(options, executor, callback);
    }

    public static final class Builder {
        public ImageCapture build() {
            return new ImageCapture();
        }
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    public static final class OutputFileResults {
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public abstract static class OnImageCapturedCallback {
    }

    public interface ScreenFlashListener {
        void onCompleted();
    }
}
