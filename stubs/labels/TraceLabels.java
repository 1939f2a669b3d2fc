// Stands in for androidx.core's trace-section helper (as labels.TraceLabels): the label of a trace section.
package labels;

public class TraceLabels {
    public static String label(String name) {
        return name;
    }
}
