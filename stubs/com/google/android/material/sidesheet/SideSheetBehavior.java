// Stand-in for Material's SideSheetBehavior internals, used only by SwitchedRunnable kind 7, which no app path constructs.
package com.google.android.material.sidesheet;

import androidx.customview.widget.ViewDragHelper;

public class SideSheetBehavior {
    public ViewDragHelper viewDragHelper;
    public int state;

    public void setStateInternal(int state) {
        this.state = state;
    }

    public static final class StateSettlingTracker {
        public boolean isContinueSettlingRunnablePosted;
        public SideSheetBehavior this$0;
        public int targetState;

        public void continueSettlingToState(int targetState) {
        }
    }
}
