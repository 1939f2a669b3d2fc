// Stands in for Material's clear-text end icon (as textfield.ClearIconHandler): only the animation its dispatcher calls; nothing animates here.
package textfield;

public class ClearIconHandler {
    public void animateIcon(boolean show) {
    }
}
