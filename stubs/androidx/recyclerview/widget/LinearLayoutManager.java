// Stands in for androidx.recyclerview.widget.LinearLayoutManager: places a RecyclerView's items one after another in a column or a row (or, for GridLayoutManager, rows of spanCount items).
package androidx.recyclerview.widget;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    private static final int INVALID_OFFSET = Integer.MIN_VALUE;

    // The position to show at the next layout and its offset from the start of the list.
    public int mPendingScrollPosition = RecyclerView.NO_POSITION;
    public int mPendingScrollPositionOffset = INVALID_OFFSET;
    // Restored state whose anchor the next layout would use; no state is restored here.
    public SavedState mPendingSavedState;

    private final boolean vertical;
    int spanCount = 1;
    // The first row in view and where it starts, measured from the start of the list.
    private int anchorRow;
    private int anchorOffset;
    // Row sizes measured in the current pass.
    private final Map<Integer, Integer> rowExtents = new HashMap<>();
    // The rows placed by the last pass and where they start and end.
    private int firstRow = RecyclerView.NO_POSITION;
    private int lastRow = RecyclerView.NO_POSITION;
    private int firstStart;
    private int lastEnd;

    /** Orientation 0 is a row (horizontal), 1 a column (vertical). */
    public LinearLayoutManager(int orientation) {
        vertical = orientation == 1;
    }

    @Override
    public void scrollToPosition(int position) {
        mPendingScrollPosition = position;
        mPendingScrollPositionOffset = INVALID_OFFSET;
        if (mPendingSavedState != null) {
            mPendingSavedState.mAnchorPosition = RecyclerView.NO_POSITION;
        }
        requestLayout();
    }

    public void requestLayout() {
        if (rv != null) {
            rv.requestLayout();
        }
    }

    /** The child's bounds including its margins. */
    public void getDecoratedBoundsWithMargins(View child, Rect bounds) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
        bounds.set(child.getLeft() - params.leftMargin, child.getTop() - params.topMargin,
                child.getRight() + params.rightMargin, child.getBottom() + params.bottomMargin);
    }

    /** The first position whose item is at least partly in view, or -1. */
    public int findFirstVisibleItemPosition() {
        int found = RecyclerView.NO_POSITION;
        for (RecyclerView.ViewHolder holder : rv.attachedHolders()) {
            if (inView(holder.itemView) && (found == RecyclerView.NO_POSITION || holder.position < found)) {
                found = holder.position;
            }
        }
        return found;
    }

    /** The last position whose item is at least partly in view, or -1. */
    public int findLastVisibleItemPosition() {
        int found = RecyclerView.NO_POSITION;
        for (RecyclerView.ViewHolder holder : rv.attachedHolders()) {
            if (inView(holder.itemView) && holder.position > found) {
                found = holder.position;
            }
        }
        return found;
    }

    /** Scrolls smoothly to the scroller's target position. */
    public void startSmoothScroll(LinearSmoothScroller scroller) {
        rv.smoothScrollToPosition(scroller.targetPosition);
    }

    private boolean inView(View child) {
        int start = vertical ? child.getTop() : child.getLeft();
        int end = vertical ? child.getBottom() : child.getRight();
        return end > start() && start < start() + viewportSize();
    }

    @Override
    boolean isVertical() {
        return vertical;
    }

    private int start() {
        return vertical ? rv.getPaddingTop() : rv.getPaddingLeft();
    }

    @Override
    int viewportSize() {
        return vertical ? rv.getHeight() - rv.getPaddingTop() - rv.getPaddingBottom()
                : rv.getWidth() - rv.getPaddingLeft() - rv.getPaddingRight();
    }

    private int crossSize() {
        return vertical ? rv.getWidth() - rv.getPaddingLeft() - rv.getPaddingRight()
                : rv.getHeight() - rv.getPaddingTop() - rv.getPaddingBottom();
    }

    private int rowCount(int itemCount) {
        return (itemCount + spanCount - 1) / spanCount;
    }

    @Override
    void layoutChildren() {
        runPass();
    }

    @Override
    int scrollBy(int delta) {
        if (rv.itemCount() == 0 || viewportSize() <= 0) {
            return 0;
        }
        anchorOffset -= delta;
        return delta - runPass();
    }

    /** Binds and places the rows in view; returns how far the ends of the list moved the anchor back. */
    private int runPass() {
        int itemCount = rv.itemCount();
        firstRow = lastRow = RecyclerView.NO_POSITION;
        int clamp = 0;
        if (itemCount > 0 && viewportSize() > 0 && crossSize() > 0) {
            int rows = rowCount(itemCount);
            if (mPendingScrollPosition != RecyclerView.NO_POSITION) {
                anchorRow = mPendingScrollPosition / spanCount;
                anchorOffset = mPendingScrollPositionOffset == INVALID_OFFSET ? 0 : mPendingScrollPositionOffset;
                mPendingScrollPosition = RecyclerView.NO_POSITION;
                mPendingScrollPositionOffset = INVALID_OFFSET;
            }
            anchorRow = Math.max(0, Math.min(anchorRow, rows - 1));
            clamp = normalizeAnchor(rows);
            int rowStart = anchorOffset;
            int limit = vertical ? rv.getHeight() - start() : rv.getWidth() - start();
            for (int row = anchorRow; row < rows && rowStart < limit; row++) {
                int extent = rowExtent(row);
                placeRow(row, start() + rowStart);
                if (firstRow == RecyclerView.NO_POSITION) {
                    firstRow = row;
                    firstStart = rowStart;
                }
                lastRow = row;
                rowStart += extent;
                lastEnd = rowStart;
            }
        }
        rowExtents.clear();
        rv.endPass();
        return clamp;
    }

    /**
     * Makes the anchor the first row in view and keeps the list from being scrolled past either
     * end; returns the shift that the ends caused.
     */
    private int normalizeAnchor(int rows) {
        int clamp = 0;
        while (anchorRow < rows - 1 && anchorOffset + rowExtent(anchorRow) <= 0) {
            anchorOffset += rowExtent(anchorRow);
            anchorRow++;
        }
        clamp += fillGapBeforeAnchor();
        int end = anchorOffset;
        int row = anchorRow;
        while (row < rows && end < viewportSize()) {
            end += rowExtent(row++);
        }
        if (row == rows && end < viewportSize()) {
            // The last row ends before the end of the list: everything moves toward the end.
            int gap = viewportSize() - end;
            anchorOffset += gap;
            clamp += gap;
            clamp += fillGapBeforeAnchor();
        }
        return clamp;
    }

    private int fillGapBeforeAnchor() {
        while (anchorRow > 0 && anchorOffset > 0) {
            anchorRow--;
            anchorOffset -= rowExtent(anchorRow);
        }
        if (anchorOffset > 0) {
            int over = anchorOffset;
            anchorOffset = 0;
            return -over;
        }
        return 0;
    }

    /** The size of the row along the list, margins included; binds and measures its items. */
    private int rowExtent(int row) {
        Integer known = rowExtents.get(row);
        if (known != null) {
            return known;
        }
        int extent = 0;
        int itemCount = rv.itemCount();
        for (int position = row * spanCount; position < Math.min(itemCount, (row + 1) * spanCount); position++) {
            View child = rv.holderFor(position).itemView;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            int crossMargins = vertical ? params.leftMargin + params.rightMargin : params.topMargin + params.bottomMargin;
            int mainMargins = vertical ? params.topMargin + params.bottomMargin : params.leftMargin + params.rightMargin;
            int crossSpec = spec(crossSize() / spanCount - crossMargins, vertical ? params.width : params.height, false);
            int mainSpec = spec(viewportSize() - mainMargins, vertical ? params.height : params.width, true);
            child.measure(vertical ? crossSpec : mainSpec, vertical ? mainSpec : crossSpec);
            extent = Math.max(extent, (vertical ? child.getMeasuredHeight() : child.getMeasuredWidth()) + mainMargins);
        }
        rowExtents.put(row, extent);
        return extent;
    }

    private static int spec(int available, int size, boolean alongList) {
        if (size >= 0) {
            return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        }
        if (size == ViewGroup.LayoutParams.MATCH_PARENT) {
            return View.MeasureSpec.makeMeasureSpec(Math.max(0, available), View.MeasureSpec.EXACTLY);
        }
        return alongList ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                : View.MeasureSpec.makeMeasureSpec(Math.max(0, available), View.MeasureSpec.AT_MOST);
    }

    private void placeRow(int row, int mainStart) {
        int itemCount = rv.itemCount();
        int cellSize = crossSize() / spanCount;
        for (int position = row * spanCount; position < Math.min(itemCount, (row + 1) * spanCount); position++) {
            RecyclerView.ViewHolder holder = rv.holderFor(position);
            View child = holder.itemView;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            int cellStart = (position - row * spanCount) * cellSize;
            int left = vertical ? rv.getPaddingLeft() + cellStart + params.leftMargin : mainStart + params.leftMargin;
            int top = vertical ? mainStart + params.topMargin : rv.getPaddingTop() + cellStart + params.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            rv.place(holder);
        }
    }

    @Override
    Integer startOf(int position) {
        for (RecyclerView.ViewHolder holder : rv.attachedHolders()) {
            if (holder.position == position) {
                View child = holder.itemView;
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                return (vertical ? child.getTop() - params.topMargin : child.getLeft() - params.leftMargin) - start();
            }
        }
        return null;
    }

    @Override
    int firstPlacedPosition() {
        return firstRow == RecyclerView.NO_POSITION ? 0 : firstRow * spanCount;
    }

    // The scroll range is estimated from the average size of the rows in view.

    @Override
    int computeVerticalScrollRange() {
        if (!vertical || firstRow == RecyclerView.NO_POSITION) {
            return 0;
        }
        return Math.round(averageRowExtent() * rowCount(rv.itemCount()));
    }

    @Override
    int computeVerticalScrollExtent() {
        if (!vertical || firstRow == RecyclerView.NO_POSITION) {
            return 0;
        }
        return Math.min(viewportSize(), lastEnd - firstStart);
    }

    @Override
    int computeVerticalScrollOffset() {
        if (!vertical || firstRow == RecyclerView.NO_POSITION) {
            return 0;
        }
        return Math.round(firstRow * averageRowExtent() - firstStart);
    }

    private float averageRowExtent() {
        return (float) (lastEnd - firstStart) / (lastRow - firstRow + 1);
    }

    public static class SavedState {
        // The anchor position.
        public int mAnchorPosition;
    }
}
