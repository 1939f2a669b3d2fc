/*
 * One Runnable type covers eight unrelated deferred actions. The constructor stores a kind code
 * and one target object, and run() switches on that code, casts the target to the type that branch
 * expects and acts on it once. Kinds 0 to 7 are matched explicitly, and every other value falls to
 * the default branch, which treats the target as a ScrollBar. Instances share no state and each
 * keeps only its two final fields, so the caller must pair each kind with a target of the matching
 * type or the cast throws ClassCastException.
 */
package androidx.activity;

import android.content.Context;

import androidx.appcompat.widget.TooltipCompatHandler;
import androidx.camera.core.impl.utils.futures.Futures;

import app.palette.ScrollBar;

import com.google.android.material.button.MaterialButton;
import com.lorradex.kaijubreach.AdMobBridge;
import com.lorradex.kaijubreach.WebViewActivity;

import kotlin.jvm.functions.Function0;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class InsetsOrFadeRunnable implements Runnable {
    /**
     * No check ties kind to target here, so a mismatch shows up only later inside run() as a
     * ClassCastException.
     */
    public InsetsOrFadeRunnable(final int kind, final Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ComponentActivity.ReportFullyDrawnExecutorImpl executor = (ComponentActivity.ReportFullyDrawnExecutorImpl) target;
                // The executor's pending runnable runs at most once. The field is cleared after
                // the call, so a second run of this task finds null and does nothing. If the
                // pending runnable throws, the clear is skipped and the field keeps its value.
                Runnable runnable = executor.currentRunnable;
                if (runnable != null) {
                    runnable.run();
                    executor.currentRunnable = null;
                }
                break;
            }
            case 1: {
                ActivityInternalTask.run((ActivityInternalTask) target);
                break;
            }
            case 2: {
                Futures.b((ScheduledFuture) target);
                break;
            }
            case 3: {
                MaterialButton.a((MaterialButton) target);
                break;
            }
            case 4: {
                ((Function0) target).invoke();
                break;
            }
            case 5: {
                WebViewActivity.applyBannerInsets((WebViewActivity) target);
                break;
            }
            case 6: {
                ((TooltipCompatHandler) target).show(false);
                break;
            }
            case 7: {
                Context context = (Context) target;
                // With zero core threads and one maximum thread, the pool starts a single worker
                // for this task. The 0 ms keep-alive lets that worker end as soon as the queue is
                // empty, and the TimeoutOrInstallRunnable kind-4 work runs off the calling thread.
                new ThreadPoolExecutor(
                        0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>()
                ).execute(new TimeoutOrInstallRunnable(4, context));
                break;
            }
            default: {
                ScrollBar scrollBar = (ScrollBar) target;
                // The fade is skipped while the bar is being dragged, so a bar in use stays
                // visible. A run that sees dragging false animates alpha down to 0 over 250 ms.
                if (!scrollBar.dragging) {
                    scrollBar.animate()
                            .alpha(0.0f)
                            .setDuration(250L)
                            .start();
                }
                break;
            }
        }
    }

    /**
     * Selects the branch in run(). Values outside 0 to 7, negatives included, all take the
     * ScrollBar branch.
     */
    public final int kind;
    /**
     * Cast in run() to whatever type the chosen kind expects.
     */
    public final Object target;
}
