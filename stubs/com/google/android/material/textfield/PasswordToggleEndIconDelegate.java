// Stands in for Material's com.google.android.material.textfield.PasswordToggleEndIconDelegate: only the members its click handler uses.
package com.google.android.material.textfield;

import android.widget.EditText;

public class PasswordToggleEndIconDelegate {
    public EditText editText;

    public void refreshIconState() {
    }
}
