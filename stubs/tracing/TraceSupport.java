// Stands in for androidx.tracing's Trace (as tracing.TraceSupport): only the flag its emoji loader reads.
package tracing;

public class TraceSupport {
    public static int flag;
}
