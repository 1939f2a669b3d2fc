package androidx.camera.core.processing;

import androidx.camera.core.ImageProcessor;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.lorradex.kaijubreach.WebViewActivity;

import java.util.Map;

/**
 * kind picks one of four calls, and any value above 2 is taken as the error-dialog
 * case. target, first and second must hold the types cast in the chosen case, or run throws
 * ClassCastException.
 */
public final class ThreeArgCallbackRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final Object target;
    public final int kind;

    public ThreeArgCallbackRunnable(Object target, Object first, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                InternalImageProcessor.b((InternalImageProcessor) this.target, (ImageProcessor.Request) this.first, (CallbackToFutureAdapter.Completer) this.second);
                return;
            case 1:
                SurfaceProcessorNode.a((SurfaceProcessorNode) this.target, (SurfaceEdge) this.first, (Map.Entry) this.second);
                return;
            case 2:
                WebViewActivity.onFileReadContent((WebViewActivity) this.target, (String) this.first, (WebViewActivity.UriReadResult.Content) this.second);
                return;
            default:
                WebViewActivity.showErrorDialog((WebViewActivity) this.target, (String) this.first, (String) this.second);
                return;
        }
    }
}
