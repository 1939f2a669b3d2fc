package androidx.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.camera.core.impl.utils.futures.Futures;
import androidx.profileinstaller.ProfileInstaller;

import com.lorradex.kaijubreach.WebViewActivity;

import concurrent.FutureAdapter;

import overlay.DetachableView;

import popup.HintController;

import profile.InstallExecutor;

import textfield.ClearIconHandler;

/**
 * A Runnable that picks its action from the kind code given at construction. Each kind expects a
 * different target type, so a mismatched target throws ClassCastException only when run.
 */
public final class TimeoutOrInstallRunnable implements Runnable {
    public TimeoutOrInstallRunnable(final int kind, final Object target) {
        this.s = kind;
        this.t = target;
    }

    @Override
    public final void run() {
        switch (s) {
            case 0: {
                ComponentActivity.c((ComponentActivity) t);
                break;
            }
            case 1: {
                Futures.g((FutureAdapter.Resolver) t);
                break;
            }
            case 2: {
                WebViewActivity.onPageLoadTimeout((WebViewActivity) t);
                break;
            }
            case 3: {
                ((HintController) t).hide();
                break;
            }
            case 4: {
                ProfileInstaller.writeProfile(
                        (Context) t,
                        new InstallExecutor(),
                        ProfileInstaller.EMPTY_DIAGNOSTICS,
                        false
                );
                break;
            }
            case 5: {
                // Detaches the view from its parent. A view with no parent, or with a parent that
                // is not a ViewGroup, is left as it is.
                DetachableView detachable = (DetachableView) t;
                View view = detachable.view;
                ViewParent parent = view.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                }
                break;
            }
            // Every kind code not listed above lands here, so the target must be a
            // ClearIconHandler.
            default: {
                ClearIconHandler iconHandler = (ClearIconHandler) t;
                iconHandler.animateIcon(true);
                break;
            }
        }
    }

    public final int s;
    public final Object t;
}
