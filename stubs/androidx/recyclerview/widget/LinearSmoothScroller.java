// Stands in for androidx.recyclerview.widget.LinearSmoothScroller: the target of a smooth scroll, run by LinearLayoutManager.startSmoothScroll.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearSmoothScroller {
    public int targetPosition = RecyclerView.NO_POSITION;

    public LinearSmoothScroller(Context context) {
    }
}
