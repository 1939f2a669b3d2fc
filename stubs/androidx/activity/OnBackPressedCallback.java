// Stands in for androidx.activity.OnBackPressedCallback: a back-press handler added to OnBackPressedDispatcher.
package androidx.activity;

public abstract class OnBackPressedCallback {
    public abstract void handleOnBackPressed();
}
