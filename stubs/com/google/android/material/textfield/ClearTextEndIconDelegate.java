// Stands in for Material's com.google.android.material.textfield.ClearTextEndIconDelegate: only the members its dispatcher and click handler use; nothing animates here.
package com.google.android.material.textfield;

import android.widget.EditText;

public class ClearTextEndIconDelegate {
    public EditText editText;

    public void animateIcon(boolean show) {
    }

    public void refreshIconState() {
    }
}
