/*
 * Click listener that, for mode 0, dismisses the held Dialog and passes it the clicked view. For
 * any other mode it invokes the held Kotlin Function0 and discards its result.
 */
package com.lorradex.kaijubreach;

import android.app.Dialog;
import android.view.View;

import kotlin.jvm.functions.Function0;

public final class DialogClickHandler implements View.OnClickListener {

    public final int mode;
    public final Object target;

    public DialogClickHandler(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                IosDialogHelper.dismissDialog((Dialog) this.target, v);
                break;
            }
            default: {
                ((Function0) this.target).invoke();
            }
        }
    }
}
