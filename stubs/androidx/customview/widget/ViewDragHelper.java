// Stands in for androidx.customview.widget.ViewDragHelper: only the settle step its side-sheet dispatcher calls; nothing settles here.
package androidx.customview.widget;

public class ViewDragHelper {
    public boolean continueSettling() {
        return false;
    }
}
