// Stands in for androidx.lifecycle.ProcessLifecycleOwner (minified u_2): only the fields its pause/stop dispatcher reads and writes.
package androidx.lifecycle;

public class u_2 {
    public n_2 x;
    public int t;
    public int s;
    public boolean u;
    public boolean v;
}
