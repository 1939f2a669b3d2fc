// Stands in for Material's clear-text end icon delegate (as textinput.ClearTextDelegate): only the members its click handler uses.
package textinput;

import android.widget.EditText;

public class ClearTextDelegate {
    public EditText editText;

    public void refreshIconState() {
    }
}
