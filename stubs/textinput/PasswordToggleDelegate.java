// Stands in for Material's password-toggle end icon delegate (as textinput.PasswordToggleDelegate): only the members its click handler uses.
package textinput;

import android.widget.EditText;

public class PasswordToggleDelegate {
    public EditText editText;

    public void refreshIconState() {
    }
}
