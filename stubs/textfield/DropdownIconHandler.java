// Stands in for Material's dropdown end icon (as textfield.DropdownIconHandler): only the members its popup dispatcher uses.
package textfield;

import android.widget.AutoCompleteTextView;

public class DropdownIconHandler {
    public AutoCompleteTextView dropdown;
    public boolean popupShowing;

    public void updateEndIcon(boolean popupShowing) {
    }
}
