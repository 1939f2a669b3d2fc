// Stands in for androidx.core.graphics.ColorUtils: colour arithmetic.
package androidx.core.graphics;

public class ColorUtils {
    /** The colour with its alpha (0..255) replaced. */
    public static int setAlphaComponent(int color, int alpha) {
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
