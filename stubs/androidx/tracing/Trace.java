// Stands in for androidx.tracing.Trace: only the flag its emoji loader reads.
package androidx.tracing;

public class Trace {
    public static int flag;
}
