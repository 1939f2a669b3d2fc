// Stands in for androidx.swiperefreshlayout.widget.SwipeRefreshLayout: a FrameLayout that starts a refresh when its content, already at the top, is pulled down.
package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnChildScrollUpCallback {
        boolean canChildScrollUp(SwipeRefreshLayout parent, View child);
    }

    private OnRefreshListener refreshListener;
    private OnChildScrollUpCallback childScrollUpCallback;
    private boolean refreshing;
    private final int touchSlop;
    // A pull this far (64 dp) starts a refresh.
    private final float refreshDistance;
    private float downY;
    private float pull = -1f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshDistance = 64 * getResources().getDisplayMetrics().density;
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnChildScrollUpCallback(OnChildScrollUpCallback callback) {
        childScrollUpCallback = callback;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** Shows or hides the spinner; it does not call the listener. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        invalidate();
    }

    private boolean canChildScrollUp() {
        View child = getChildAt(0);
        if (childScrollUpCallback != null) {
            return childScrollUpCallback.canChildScrollUp(this, child);
        }
        return child != null && child.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || canChildScrollUp()) {
            pull = -1f;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pull = -1f;
                break;
            case MotionEvent.ACTION_MOVE:
                // A downward drag past the touch slop becomes this layout's pull.
                if (ev.getY() - downY > touchSlop) {
                    pull = 0f;
                }
                break;
            default:
                pull = -1f;
                break;
        }
        return pull >= 0f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pull < 0f) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The pull here is the raw drag past the slop, whereas the library's layout halves
                // the drag (a drag rate of 0.5) before comparing it with the trigger distance.
                pull = Math.max(0f, ev.getY() - downY - touchSlop);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                boolean start = pull >= refreshDistance;
                pull = -1f;
                invalidate();
                if (start) {
                    setRefreshing(true);
                    if (refreshListener != null) {
                        // The listener runs as soon as the finger lifts, whereas the library calls
                        // it only after the spinner's move-to-rest animation ends.
                        refreshListener.onRefresh();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pull = -1f;
                invalidate();
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!refreshing && pull <= 0f) {
            return;
        }
        // A white disc with an arc: it follows the pull and grows toward a full turn, and spins
        // while refreshing.
        float density = getResources().getDisplayMetrics().density;
        float radius = 20 * density;
        float centerY = refreshing ? refreshDistance : Math.min(pull, refreshDistance);
        float centerX = getWidth() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(33, 150, 243));
        arc.set(centerX - radius / 2, centerY - radius / 2, centerX + radius / 2, centerY + radius / 2);
        float start = refreshing ? (SystemClock.uptimeMillis() % 1000) * 0.36f : -90f;
        float sweep = refreshing ? 270f : 270f * Math.min(1f, pull / refreshDistance);
        canvas.drawArc(arc, start, sweep, false, paint);
        if (refreshing) {
            postInvalidateOnAnimation();
        }
    }
}
