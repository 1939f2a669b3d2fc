// Stands in for androidx.recyclerview.widget.GridLayoutManager: a vertical list in rows of spanCount equal cells.
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    public GridLayoutManager(Context context, int spanCount) {
        super(1);
        this.spanCount = spanCount;
    }
}
