// Stand-in for Material's MaterialButton internals, used only by dispatcher cases no app path constructs.
package com.google.android.material.button;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.LinearLayout;

public class MaterialButton extends Button {
    public LinearLayout.LayoutParams U;
    public float R;

    public MaterialButton(Context context) {
        super(context);
    }

    public static void a(MaterialButton button) {
    }

    public void setIcon(Drawable icon) {
    }
}
