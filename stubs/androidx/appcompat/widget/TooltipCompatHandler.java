// Stands in for androidx.appcompat.widget.TooltipCompatHandler: only the show and hide its dispatchers call; it shows nothing here.
package androidx.appcompat.widget;

public class TooltipCompatHandler {
    public void show(boolean fromTouch) {
    }

    public void hide() {
    }
}
