// Stands in for androidx.lifecycle.ProcessLifecycleOwner: only the fields its pause/stop dispatcher reads and writes.
package androidx.lifecycle;

public class ProcessLifecycleOwner {
    public LifecycleRegistry registry;
    public int resumedCounter;
    public int startedCounter;
    public boolean pauseSent;
    public boolean stopSent;
}
