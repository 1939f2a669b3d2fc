// Stand-in for a Material time-picker internal class, called only from SwitchedRunnable kind 4.
package com.google.android.material.timepicker;

public final class TimePickerHelper {
    public void h() {
    }
}
