/*
 * Runs single-target deferred actions chosen by kind, such as invalidating a menu, handling a
 * page-load timeout, hiding a tooltip, writing a profile, detaching a view and animating a
 * text-field end icon. Kind 4 is the task that InsetsOrFadeRunnable kind 7 hands to its one-worker
 * pool with a Context as target, so in that use the profile write runs off the posting thread.
 * Each instance holds only its kind and target.
 */
package androidx.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.widget.TooltipCompatHandler;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.profileinstaller.InstallExecutor;
import androidx.profileinstaller.ProfileInstaller;

import com.google.android.material.textfield.ClearTextEndIconDelegate;
import com.lorradex.kaijubreach.WebViewActivity;

import overlay.DetachableView;

public final class TimeoutOrInstallRunnable implements Runnable {
    public TimeoutOrInstallRunnable(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ((ComponentActivity) target).invalidateMenu();
                break;
            }
            case 1: {
                Futures.g((CallbackToFutureAdapter.Resolver) target);
                break;
            }
            case 2: {
                WebViewActivity.onPageLoadTimeout((WebViewActivity) target);
                break;
            }
            case 3: {
                ((TooltipCompatHandler) target).hide();
                break;
            }
            case 4: {
                // Takes a fresh InstallExecutor on every run and the EMPTY_DIAGNOSTICS constant,
                // so no state is carried between runs.
                ProfileInstaller.writeProfile(
                        (Context) target,
                        new InstallExecutor(),
                        ProfileInstaller.EMPTY_DIAGNOSTICS,
                        false
                );
                break;
            }
            case 5: {
                DetachableView detachable = (DetachableView) target;
                View view = detachable.view;
                ViewParent parent = view.getParent();
                // The view is removed only when its parent is a ViewGroup. An already detached
                // view has a null parent and fails the instanceof test, so running this task twice
                // does no harm.
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                }
                break;
            }
            // Every kind code not listed above lands here, so the target must be a
            // ClearTextEndIconDelegate.
            default: {
                ClearTextEndIconDelegate iconHandler = (ClearTextEndIconDelegate) target;
                iconHandler.animateIcon(true);
                break;
            }
        }
    }

    /**
     * 0 to 5 pick named actions, and every other value selects the end-icon animation.
     */
    public final int kind;
    public final Object target;
}
