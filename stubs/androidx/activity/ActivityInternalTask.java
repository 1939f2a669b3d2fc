// Stands in for a library-internal helper of androidx.activity: only the member its dispatcher calls.
package androidx.activity;

public class ActivityInternalTask {
    public static void run(ActivityInternalTask target) {
    }
}
