// Stands in for androidx.core's trace-section helper: the label of a trace section.
package androidx.core.os;

public class TraceLabels {
    public static String label(String name) {
        return name;
    }
}
