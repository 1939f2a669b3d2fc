package androidx.camera.core.processing;

import com.lorradex.kaijubreach.WebViewActivity;

/**
 * Runs one of four calls chosen by kind. Any value other than 0, 1 or 2 falls through
 * to the capture-complete call. first and second must hold the types cast in that case.
 */
public final class ThreeArgRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;
    public final Object target;

    public ThreeArgRunnable(Object target, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DefaultSurfaceProcessor.m((DefaultSurfaceProcessor) this.target, (Runnable) this.first, (Runnable) this.second);
                return;
            case 1:
                WebViewActivity.onDownloadFailed((WebViewActivity) this.target, (String) this.first, (Exception) this.second);
                return;
            case 2:
                WebViewActivity.onFileReadFailed((WebViewActivity) this.target, (String) this.first, (WebViewActivity.UriReadResult.Error) this.second);
                return;
            default:
                WebViewActivity.onCaptureFailed((WebViewActivity) this.target, (String) this.first, (Throwable) this.second);
                return;
        }
    }
}
