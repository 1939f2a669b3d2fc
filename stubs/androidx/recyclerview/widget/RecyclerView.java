// Stands in for androidx.recyclerview.widget.RecyclerView: a plain list that binds holders for the items in view, has its layout manager place them, and scrolls by drag, fling and call.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;

    private LayoutManager layout;
    private Adapter<?> adapter;
    private Object itemAnimator;
    private final RecycledViewPool pool = new RecycledViewPool();
    private final ArrayList<OnScrollListener> scrollListeners = new ArrayList<>();
    PagerSnapHelper snapHelper;
    // Holders whose views are children now, and the holders bound or placed in the current pass.
    private ArrayList<ViewHolder> attached = new ArrayList<>();
    private final Map<Integer, ViewHolder> passHolders = new HashMap<>();
    private final ArrayList<ViewHolder> placed = new ArrayList<>();
    private boolean dataChanged;

    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;
    private final OverScroller scroller;
    private int scrollerLast;
    // The position a smooth scroll is bringing to the start of the list, or NO_POSITION.
    private int smoothTarget = NO_POSITION;
    private final Runnable animationStep = this::animationStep;

    public RecyclerView(Context context) {
        super(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        scroller = new OverScroller(context);
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        recycleAll();
        layout = layoutManager;
        if (layoutManager != null) {
            layoutManager.rv = this;
        }
        requestLayout();
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    /** The old adapter's holders are recycled through it and the pool is emptied. */
    public void setAdapter(Adapter<?> newAdapter) {
        recycleAll();
        pool.scrap.mScrapHeap.clear();
        if (adapter != null) {
            adapter.observable.observers.remove(this);
        }
        adapter = newAdapter;
        if (newAdapter != null) {
            newAdapter.observable.observers.add(this);
        }
        dataChanged = true;
        requestLayout();
    }

    /** Changes are not animated here; the animator is only kept. */
    public Object getItemAnimator() {
        return itemAnimator;
    }

    public void setItemAnimator(Object animator) {
        itemAnimator = animator;
    }

    /** No bound views are cached here: a view that leaves the list is recycled at once, as with a size of 0. */
    public void setItemViewCacheSize(int size) {
    }

    public RecycledViewPool getRecycledViewPool() {
        return pool;
    }

    /** Adds a listener told of every scroll. */
    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    /** Jumps to the position. */
    public void scrollToPosition(int position) {
        if (layout != null) {
            layout.scrollToPosition(position);
        }
    }

    /** The holder of a child view, or null for a view this list did not bind. */
    public static ViewHolder getChildViewHolderInt(View child) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        return params instanceof LayoutParams ? ((LayoutParams) params).holder : null;
    }

    /** The adapter position the holder is bound to in this list, or -1. */
    public int getAdapterPositionInRecyclerView(ViewHolder holder) {
        return holder.mOwnerRecyclerView == this ? holder.position : NO_POSITION;
    }

    @Override
    public int computeVerticalScrollRange() {
        return layout == null ? 0 : layout.computeVerticalScrollRange();
    }

    @Override
    public int computeVerticalScrollExtent() {
        return layout == null ? 0 : layout.computeVerticalScrollExtent();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return layout == null ? 0 : layout.computeVerticalScrollOffset();
    }

    // ---- binding and recycling, used by the layout manager's passes ----

    int itemCount() {
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The holder for the position in this pass: the one already showing it, else a recycled or new one, bound. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    ViewHolder holderFor(int position) {
        ViewHolder holder = passHolders.get(position);
        if (holder != null) {
            return holder;
        }
        for (ViewHolder candidate : attached) {
            if (candidate.position == position && !passHolders.containsValue(candidate)) {
                holder = candidate;
                break;
            }
        }
        boolean bind = holder == null || dataChanged;
        if (holder == null) {
            holder = pool.take();
        }
        if (holder == null) {
            holder = ((Adapter) adapter).onCreateViewHolder(this);
        }
        if (bind) {
            holder.position = position;
            holder.mOwnerRecyclerView = this;
            ((Adapter) adapter).onBindViewHolder(holder, position);
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            LayoutParams listParams = params instanceof LayoutParams ? (LayoutParams) params
                    : params == null ? generateDefaultLayoutParams() : generateLayoutParams(params);
            listParams.holder = holder;
            if (listParams != params) {
                holder.itemView.setLayoutParams(listParams);
            }
        }
        passHolders.put(position, holder);
        return holder;
    }

    /** Makes the holder's view a child; the layout manager has laid it out. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void place(ViewHolder holder) {
        placed.add(holder);
        if (holder.itemView.getParent() != this) {
            addViewInLayout(holder.itemView, -1, holder.itemView.getLayoutParams(), true);
            ((Adapter) adapter).onViewAttachedToWindow(holder);
        }
    }

    /** Ends a pass: every holder bound or shown before that was not placed now goes to the pool. */
    void endPass() {
        ArrayList<ViewHolder> unused = new ArrayList<>(attached);
        for (ViewHolder holder : passHolders.values()) {
            if (!unused.contains(holder)) {
                unused.add(holder);
            }
        }
        unused.removeAll(placed);
        for (ViewHolder holder : unused) {
            recycle(holder);
        }
        attached = new ArrayList<>(placed);
        placed.clear();
        passHolders.clear();
        dataChanged = false;
        invalidate();
    }

    ArrayList<ViewHolder> attachedHolders() {
        return attached;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void recycle(ViewHolder holder) {
        if (holder.itemView.getParent() == this) {
            ((Adapter) adapter).onViewDetachedFromWindow(holder);
            removeViewInLayout(holder.itemView);
        }
        ((Adapter) adapter).onViewRecycled(holder);
        holder.position = NO_POSITION;
        holder.mOwnerRecyclerView = null;
        pool.put(holder);
    }

    private void recycleAll() {
        if (adapter != null) {
            for (ViewHolder holder : attached) {
                recycle(holder);
            }
        }
        attached.clear();
        removeAllViews();
    }

    void onDataChanged() {
        dataChanged = true;
        requestLayout();
    }

    // ---- measuring and layout ----

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layout != null && adapter != null) {
            layout.layoutChildren();
        } else {
            recycleAll();
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        LayoutParams listParams = new LayoutParams(params.width, params.height);
        if (params instanceof MarginLayoutParams) {
            MarginLayoutParams margins = (MarginLayoutParams) params;
            listParams.setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
        }
        return listParams;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    // ---- scrolling ----

    /** Scrolls the list along its axis by the part of (x, y) on that axis. */
    @Override
    public void scrollBy(int x, int y) {
        scrollByInternal(layout != null && layout.isVertical() ? y : x);
    }

    /** Scrolls along the list's axis; returns the distance it could scroll. */
    int scrollByInternal(int delta) {
        if (layout == null || adapter == null || delta == 0) {
            return 0;
        }
        int consumed = layout.scrollBy(delta);
        if (consumed != 0) {
            boolean vertical = layout.isVertical();
            for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
                listener.onScrolled(this, vertical ? 0 : consumed, vertical ? consumed : 0);
            }
        }
        return consumed;
    }

    /** Scrolls smoothly until the position's item starts at the start of the list. */
    void smoothScrollToPosition(int position) {
        stopScroll();
        smoothTarget = Math.max(0, Math.min(position, itemCount() - 1));
        postOnAnimation(animationStep);
    }

    private void stopScroll() {
        scroller.abortAnimation();
        smoothTarget = NO_POSITION;
        removeCallbacks(animationStep);
    }

    private void animationStep() {
        if (layout == null) {
            return;
        }
        if (smoothTarget != NO_POSITION) {
            int step;
            Integer start = layout.startOf(smoothTarget);
            if (start != null) {
                // A quarter of the rest per frame, ending with the last pixels.
                step = Math.abs(start) <= 4 ? start : start / 4;
                if (step == 0) {
                    smoothTarget = NO_POSITION;
                    return;
                }
            } else {
                int first = layout.firstPlacedPosition();
                step = (smoothTarget > first ? 1 : -1) * Math.max(1, layout.viewportSize() / 8);
            }
            if (scrollByInternal(step) == 0) {
                smoothTarget = NO_POSITION;
                return;
            }
            postOnAnimation(animationStep);
        } else if (scroller.computeScrollOffset()) {
            int current = layout.isVertical() ? scroller.getCurrY() : scroller.getCurrX();
            int delta = current - scrollerLast;
            scrollerLast = current;
            if (delta != 0 && scrollByInternal(delta) != delta) {
                scroller.abortAnimation();
                return;
            }
            postOnAnimation(animationStep);
        }
    }

    /** At the end of a drag: a snap helper picks the item to settle on, else a fast release flings. */
    private void release(int velocity) {
        if (snapHelper != null) {
            smoothScrollToPosition(snapHelper.targetPosition(layout, velocity, minFlingVelocity));
        } else if (Math.abs(velocity) > minFlingVelocity) {
            scrollerLast = 0;
            boolean vertical = layout.isVertical();
            scroller.fling(0, 0, vertical ? 0 : velocity, vertical ? velocity : 0,
                    Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            postOnAnimation(animationStep);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (layout == null) {
            return false;
        }
        return handleTouch(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (layout == null) {
            return false;
        }
        handleTouch(event);
        return true;
    }

    /** Follows a drag along the list's axis once it passes the touch slop; returns whether one is going on. */
    private boolean handleTouch(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        boolean vertical = layout.isVertical();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopScroll();
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(vertical ? event.getY() - downY : event.getX() - downX) > touchSlop) {
                    dragging = true;
                    lastX = event.getX();
                    lastY = event.getY();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    int delta = Math.round(vertical ? lastY - event.getY() : lastX - event.getX());
                    if (delta != 0) {
                        scrollByInternal(delta);
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    // The list scrolls against the finger.
                    release(event.getActionMasked() == MotionEvent.ACTION_CANCEL ? 0
                            : -Math.round(vertical ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity()));
                }
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            default:
                break;
        }
        return dragging;
    }

    // ---- nested types ----

    public abstract static class LayoutManager {
        RecyclerView rv;

        /** Binds and places the items in view. */
        abstract void layoutChildren();

        /** Scrolls by delta along the axis; returns the distance scrolled. */
        abstract int scrollBy(int delta);

        public abstract void scrollToPosition(int position);

        abstract boolean isVertical();

        abstract int viewportSize();

        /** Where the position's item starts, measured from the start of the list, or null when it is not placed. */
        abstract Integer startOf(int position);

        abstract int firstPlacedPosition();

        abstract int computeVerticalScrollRange();

        abstract int computeVerticalScrollExtent();

        abstract int computeVerticalScrollOffset();
    }

    public abstract static class ViewHolder {
        // The item's view.
        public final View itemView;
        // The list the holder is bound in, or null.
        public RecyclerView mOwnerRecyclerView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /** The adapter; the app's adapters have one view type, so onCreateViewHolder takes the parent alone. */
    public abstract static class Adapter<VH extends ViewHolder> {
        public final AdapterDataObservable observable = new AdapterDataObservable();

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent);

        public abstract void onBindViewHolder(VH holder, int position);

        public void onViewAttachedToWindow(VH holder) {
        }

        public void onViewDetachedFromWindow(VH holder) {
        }

        public void onViewRecycled(VH holder) {
        }
    }

    public static final class AdapterDataObservable {
        final ArrayList<RecyclerView> observers = new ArrayList<>();

        /** Every item may have changed: the lists showing the adapter bind their items again. */
        public void notifyChanged() {
            for (RecyclerView observer : new ArrayList<>(observers)) {
                observer.onDataChanged();
            }
        }
    }

    public static class LayoutParams extends MarginLayoutParams {
        ViewHolder holder;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    /** Recycled holders waiting to be bound again; the app's adapters have one view type. */
    public static final class RecycledViewPool {
        final ScrapData scrap = new ScrapData();

        public ScrapData getScrapDataForType(int viewType) {
            return scrap;
        }

        ViewHolder take() {
            return scrap.mScrapHeap.isEmpty() ? null : scrap.mScrapHeap.remove(scrap.mScrapHeap.size() - 1);
        }

        void put(ViewHolder holder) {
            if (scrap.mScrapHeap.size() < scrap.mMaxScrap) {
                scrap.mScrapHeap.add(holder);
            }
        }

        public static final class ScrapData {
            // The holders, and how many are kept.
            public final ArrayList<ViewHolder> mScrapHeap = new ArrayList<>();
            public int mMaxScrap = 5;
        }
    }
}
