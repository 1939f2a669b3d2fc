/*
 * Wraps one target object and serves it through four callback interfaces. Each method casts target
 * to the type its interface needs, so an instance works only through the interface that matches
 * what it was built with, and the others throw ClassCastException.
 */
package androidx.camera.core.impl.utils.futures;

import android.view.View;

import androidx.arch.core.util.Function;
import androidx.camera.view.PreviewStreamStateObserver;
import androidx.camera.view.PreviewView;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.insets.SystemBarStateMonitor;

import com.google.common.util.concurrent.ListenableFuture;
import com.lorradex.kaijubreach.ConsentManager;
import com.lorradex.kaijubreach.ConsentSnapshot;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CallbackAdapter implements CallbackToFutureAdapter.Resolver, Function, Function1, OnApplyWindowInsetsListener {
    public final Object target;

    public CallbackAdapter(Object target) {
        this.target = target;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        // Hands the wrapped future and the completer to Futures.f and returns whatever that
        // returns.
        return Futures.f((ListenableFuture) this.target, completer);
    }

    @Override
    public final Object apply(Object obj) {
        ((PreviewStreamStateObserver) this.target).updatePreviewStreamState(PreviewView.StreamState.STREAMING);
        return null;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        SystemBarStateMonitor monitor = (SystemBarStateMonitor) this.target;
        ArrayList<SystemBarStateMonitor.Callback> listeners = monitor.mCallbacks;
        // Both values combine the same two type masks, once for the current insets and once
        // ignoring visibility.
        Insets current = Insets.combine(windowInsets.impl.getInsets(519), windowInsets.impl.getInsets(64));
        Insets ignoringVisibility = Insets.combine(windowInsets.impl.getInsetsIgnoringVisibility(519), windowInsets.impl.getInsetsIgnoringVisibility(64));
        // Callbacks fire only when either value differs from the cached one; an unchanged pair
        // leaves the cache and the callbacks untouched.
        if (!current.equals(monitor.mInsets) || !ignoringVisibility.equals(monitor.mInsetsIgnoringVisibility)) {
            monitor.mInsets = current;
            monitor.mInsetsIgnoringVisibility = ignoringVisibility;
            // Walks from the last index down, so a callback that removes itself while it is
            // notified does not shift the entries not yet visited.
            for (int index = listeners.size() - 1; index >= 0; index--) {
                listeners.get(index).onInsetsChanged(current, ignoringVisibility);
            }
        }
        // Returns the insets as received; nothing is consumed here.
        return windowInsets;
    }

    @Override
    public final Object invoke(Object obj) {
        ConsentManager.onFlowChanged((ConsentManager) this.target, (ConsentSnapshot) obj);
        return Unit.INSTANCE;
    }
}
