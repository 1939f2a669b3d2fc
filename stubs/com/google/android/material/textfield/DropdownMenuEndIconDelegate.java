// Stands in for Material's com.google.android.material.textfield.DropdownMenuEndIconDelegate: only the members its popup dispatcher uses.
package com.google.android.material.textfield;

import android.widget.AutoCompleteTextView;

public class DropdownMenuEndIconDelegate {
    public AutoCompleteTextView autoCompleteTextView;
    public boolean dropdownPopupDirty;

    public void setEndIconChecked(boolean checked) {
    }
}
