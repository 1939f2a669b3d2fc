// Stands in for androidx.activity's minified r_2 (a library-internal helper); only its called member.
package androidx.activity;

public class r_2 {
    public static void a(r_2 target) {
    }
}
