// Stand-in for Material's TextInputLayout internals, used only by SwitchedRunnable's default case, which no app path constructs.
package com.google.android.material.textfield;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class TextInputLayout extends LinearLayout {
    public View w;

    public TextInputLayout(Context context) {
        super(context);
    }
}
