// Stands in for androidx.customview's ViewDragHelper (as dragging.DragHelper): only the settle step its side-sheet dispatcher calls; nothing settles here.
package dragging;

public class DragHelper {
    public boolean continueSettling() {
        return false;
    }
}
