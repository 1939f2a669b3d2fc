// Stands in for androidx.activity.result.ActivityResultLauncher: starts the launch registered with ComponentActivity.registerForActivityResult.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
