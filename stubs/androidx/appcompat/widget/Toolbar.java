// Stands in for androidx.appcompat.widget.Toolbar: only the members its collapse and menu dispatchers touch.
package androidx.appcompat.widget;

import android.view.MenuItem;

public class Toolbar {
    // The presenter of the expanded action view, if any.
    public ExpandedActionViewMenuPresenter mExpandedMenuPresenter;

    public void n() {
    }

    public static class ExpandedActionViewMenuPresenter {
        // The menu item whose action view is expanded.
        public MenuItem mCurrentExpandedItem;
    }
}
