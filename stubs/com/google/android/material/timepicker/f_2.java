// Stand-in for a minified Material time-picker class, called only from SwitchedRunnable kind 4.
package com.google.android.material.timepicker;

public final class f_2 {
    public void h() {
    }
}
