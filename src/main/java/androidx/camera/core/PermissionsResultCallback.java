/*
 * Implements four callback interfaces in one class, so a single instance can serve as a transition
 * notification, an arch Function, an activity-result callback or a Kotlin Function1. Only the
 * Function1 path reads kind. The other three ignore it and always forward their argument to one
 * fixed call.
 */
package androidx.camera.core;

import com.lorradex.kaijubreach.AndroidAPI;
import com.lorradex.kaijubreach.WebViewActivity;

import kotlin.jvm.functions.Function1;

import java.io.File;
import java.util.List;
import java.util.Map;

import androidx.activity.result.ActivityResultCallback;
import androidx.arch.core.util.Function;
import androidx.transition.Transition;

public final class PermissionsResultCallback
    implements Function, Function1, ActivityResultCallback, Transition.TransitionNotification {
    public PermissionsResultCallback(final int kind) {
        this.kind = kind;
    }

    @Override
    public void notifyListener(final Transition.TransitionListener listener, final Transition transition) {
        listener.handle(transition);
    }

    @Override
    public Object apply(final Object arg) {
        return ImageCapture.a((List) arg);
    }

    @Override
    public void onResult(final Object result) {
        // The result is cast straight to Map, so any other result type throws ClassCastException
        // here.
        WebViewActivity.onLaunchPermissionsResult((Map) result);
    }

    @Override
    public Object invoke(final Object arg) {
        switch (kind) {
            // Kind 1 tests whether the File is an existing regular file and returns the boxed
            // Boolean. Any other kind returns a constant String without touching arg.
            case 1: {
                return ((File) arg).isFile();
            }
            default: {
                return "";
            }
        }
    }

    public final int kind;
}
