// Stands in for androidx.recyclerview.widget.LinearSmoothScroller: the target of a smooth scroll, run by LinearLayoutManager.A0.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearSmoothScroller {
    // The target position.
    public int a = RecyclerView.NO_POSITION;

    public LinearSmoothScroller(Context context) {
    }
}
