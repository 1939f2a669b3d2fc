package androidx.camera.core.impl.utils.futures;

import android.view.View;

import androidx.camera.view.PreviewStreamStateObserver;
import androidx.camera.view.PreviewView;

import async.PendingResult;

import com.lorradex.kaijubreach.ConsentManager;
import com.lorradex.kaijubreach.ConsentSnapshot;

import concurrent.FutureAdapter;

import functions.UnaryFunction;

import graphics.InsetValues;

import insets.InsetsDispatcher;

import java.util.ArrayList;

import mapping.Mapper;

import viewcompat.InsetsListener;
import viewcompat.WindowInsetsWrapper;

/**
 * Holds one target whose type depends on which interface method is called. Each method casts
 * target to the type it needs, so calling a method meant for another target throws
 * ClassCastException.
 */
public final class CallbackAdapter implements FutureAdapter.Resolver, Mapper, UnaryFunction, InsetsListener {
    public final Object target;

    public CallbackAdapter(Object obj) {
        this.target = obj;
    }

    @Override
    public final Object attachCompleter(FutureAdapter.Completer completer) {
        return Futures.f((PendingResult) this.target, completer);
    }

    @Override
    public final Object apply(Object obj) {
        ((PreviewStreamStateObserver) this.target).updatePreviewStreamState(PreviewView.StreamState.STREAMING);
        return null;
    }

    @Override
    public final WindowInsetsWrapper onApplyWindowInsets(View view, WindowInsetsWrapper windowInsets) {
        InsetsDispatcher dispatcher = (InsetsDispatcher) this.target;
        ArrayList<InsetsDispatcher.Listener> listeners = dispatcher.listeners;
        InsetValues current = InsetValues.combine(windowInsets.impl.getInsets(519), windowInsets.impl.getInsets(64));
        InsetValues ignoringVisibility = InsetValues.combine(windowInsets.impl.getInsetsIgnoringVisibility(519), windowInsets.impl.getInsetsIgnoringVisibility(64));
        // Listeners are told only when either combined value differs from the stored one, so
        // repeated identical insets cause no callbacks.
        if (!current.equals(dispatcher.currentInsets) || !ignoringVisibility.equals(dispatcher.ignoringVisibilityInsets)) {
            dispatcher.currentInsets = current;
            dispatcher.ignoringVisibilityInsets = ignoringVisibility;
            // Listeners are notified from last to first.
            for (int index = listeners.size() - 1; index >= 0; index--) {
                listeners.get(index).onInsetsChanged(current, ignoringVisibility);
            }
        }
        // The insets are returned unchanged, so nothing is consumed here.
        return windowInsets;
    }

    @Override
    public final Object invoke(Object obj) {
        return ConsentManager.onFlowChanged((ConsentManager) this.target, (ConsentSnapshot) obj);
    }
}
