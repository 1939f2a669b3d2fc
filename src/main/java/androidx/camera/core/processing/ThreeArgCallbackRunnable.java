package androidx.camera.core.processing;

import androidx.camera.core.ImageProcessor;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.lorradex.kaijubreach.WebViewActivity;

import java.util.Map;

/**
 * switching_field picks one of four calls, and any value above 2 is taken as the error-dialog
 * case. target, first and second must hold the types cast in the chosen case, or run throws
 * ClassCastException.
 */
public final class ThreeArgCallbackRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final Object target;
    public final int switching_field;

    public ThreeArgCallbackRunnable(Object obj, Object obj2, Object obj3, int i) {
        this.switching_field = i;
        this.target = obj;
        this.first = obj2;
        this.second = obj3;
    }

    @Override
    public final void run() {
        switch (this.switching_field) {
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
