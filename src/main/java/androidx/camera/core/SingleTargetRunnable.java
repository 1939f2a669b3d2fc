/*
 * Runs single-target actions chosen by kind, two of which carry real logic. One dispatches
 * process-wide pause and stop events from ProcessLifecycleOwner's counters. The other recreates an
 * Activity: on API 28 and above it calls recreate() directly, and below that it may relaunch
 * through ActivityRecreator's cached reflective fields and methods, registering lifecycle
 * callbacks around the attempt and posting tasks to its handler. If that path is unavailable or
 * throws, it falls back to recreate(). Any unlisted kind syncs a dropdown end icon with its popup
 * state.
 */
package androidx.camera.core;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.impl.CameraStateRegistry;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.core.app.ActivityRecreator;
import androidx.core.app.TokenCheckTask;
import androidx.core.app.UnregisterCallbacksTask;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.material.textfield.DropdownMenuEndIconDelegate;
import com.lorradex.kaijubreach.AdMobBridge;

import java.lang.reflect.Method;
import java.util.concurrent.ScheduledFuture;

public final class SingleTargetRunnable implements Runnable {
    public SingleTargetRunnable(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ((Preview) target).notifyReset();
                break;
            }
            case 1: {
                SurfaceRequest.d((SurfaceRequest) target);
                break;
            }
            case 2: {
                ((CameraStateRegistry.OnOpenAvailableListener) target).onOpenAvailable();
                break;
            }
            case 3: {
                Futures.i((ScheduledFuture) target);
                break;
            }
            case 4: {
                ProcessLifecycleOwner owner = (ProcessLifecycleOwner) target;
                LifecycleRegistry lifecycle = owner.registry;
                // When no activity is resumed, the pause flag is set and ON_PAUSE is dispatched. ON_STOP
                // goes out only when none is started either and the pause flag was set, in this run or earlier.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true;
                    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                // With resumedCounter 0 and startedCounter 1, only ON_PAUSE goes out. With both at
                // 0, ON_PAUSE and then ON_STOP go out in this one run. With resumedCounter 1 and
                // startedCounter 0, ON_STOP goes out only if an earlier run already set pauseSent.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    owner.stopSent = true;
                }
                break;
            }
            case 5: {
                ((AdMobBridge) target).resetConsent();
                break;
            }
            case 6: {
                Activity activity = (Activity) target;
                // A finishing activity is left alone and no recreation is requested.
                if (!activity.isFinishing()) {
                    Handler handler = ActivityRecreator.mainHandler;
                    Method method = ActivityRecreator.requestRelaunchActivityMethod;
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk >= 28) {
                        activity.recreate();
                    } else {
                        // Falls back to a plain recreate when the reflective relaunch is unavailable or fails.
                        boolean recreated = false;
                        // Before API 28 the reflective path needs at least one of the two
                        // performStop methods, and on API 26 and 27 it also needs the relaunch
                        // method. If these are missing, the path is skipped, recreated stays false
                        // and the plain recreate() below runs.
                        if ((sdk != 26 && sdk != 27 || method != null)
                                && (ActivityRecreator.performStopActivity3ParamsMethod != null
                                        || ActivityRecreator.performStopActivity2ParamsMethod != null)) {
                            try {
                                // The token and the main-thread object are read through cached
                                // reflective fields. A null for either leaves recreated false, so
                                // the plain recreate() below runs.
                                Object attachedToken = ActivityRecreator.tokenField.get(activity);
                                if (attachedToken != null) {
                                    Object mainThreadObject = ActivityRecreator.mainThreadField.get(activity);
                                    if (mainThreadObject != null) {
                                        Application application = activity.getApplication();
                                        ActivityRecreator.LifecycleCheckCallbacks callbacks = new ActivityRecreator.LifecycleCheckCallbacks(activity);
                                        // The callbacks are registered and TokenCheckTask is
                                        // queued on the ActivityRecreator handler with the token
                                        // read above, both before the relaunch is attempted.
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        handler.post(new TokenCheckTask(callbacks, attachedToken));
                                        try {
                                            // Below API 26 the relaunch is still the plain
                                            // recreate(). Only API 26 and 27 call the reflective
                                            // method, with the token, nulls, a zero Integer and
                                            // false Booleans.
                                            if (sdk != 26 && sdk != 27) {
                                                activity.recreate();
                                            } else {
                                                Boolean bool = false;
                                                method.invoke(
                                                        mainThreadObject,
                                                        attachedToken,
                                                        null,
                                                        null,
                                                        Integer.valueOf(0),
                                                        bool,
                                                        null,
                                                        null,
                                                        bool,
                                                        bool
                                                );
                                            }
                                        } finally {
                                            // The finally block queues UnregisterCallbacksTask
                                            // whether or not the relaunch threw, so the callbacks
                                            // registered above are queued for removal either way.
                                            handler.post(new UnregisterCallbacksTask(application, callbacks));
                                        }
                                        // Reached only when the relaunch returns normally. A throw
                                        // runs the finally block and then the outer catch, which
                                        // leaves recreated false.
                                        recreated = true;
                                    }
                                }
                            } catch (Throwable ignored) {
                                recreated = false;
                            }
                        }
                        // Catches every skipped, incomplete or failed reflective attempt, so
                        // recreate() runs even after a reflective relaunch that threw partway
                        // through.
                        if (!recreated) {
                            activity.recreate();
                        }
                    }
                }
                break;
            }
            case 7: {
                ((Toolbar) target).n();
                break;
            }
            default: {
                DropdownMenuEndIconDelegate delegate = (DropdownMenuEndIconDelegate) target;
                // The popup's current showing state drives both the checked end icon and the dirty
                // flag. A showing popup sets both to true, and a closed one sets both to false.
                boolean visible = delegate.autoCompleteTextView.isPopupShowing();
                delegate.setEndIconChecked(visible);
                delegate.dropdownPopupDirty = visible;
                break;
            }
        }
    }

    /**
     * 0 to 7 select named actions, and every other value treats the target as the dropdown
     * delegate.
     */
    public final int kind;
    public final Object target;
}
