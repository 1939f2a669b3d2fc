// Stands in for androidx.recyclerview.widget.PagerSnapHelper: after a drag, the list settles with one item at its start.
package androidx.recyclerview.widget;

public class PagerSnapHelper {
    public void attachToRecyclerView(RecyclerView recyclerView) {
        recyclerView.snapHelper = this;
    }

    /**
     * A fling moves to the next or previous item; a slow release settles on the item that fills
     * more of the list.
     */
    int targetPosition(RecyclerView.LayoutManager layout, int velocity, int minFlingVelocity) {
        int first = ((LinearLayoutManager) layout).findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) {
            return 0;
        }
        Integer start = layout.startOf(first);
        int target;
        if (velocity > minFlingVelocity) {
            target = first + 1;
        } else if (velocity < -minFlingVelocity || start == null) {
            target = first;
        } else {
            // The first item fills more than half of the list while it starts less than half a
            // list before it.
            target = -start < layout.viewportSize() / 2 ? first : first + 1;
        }
        return target;
    }
}
