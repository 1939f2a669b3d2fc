// Stands in for androidx.core.graphics.TypefaceCompat: only the implementation field its emoji loader reads.
package androidx.core.graphics;

public class TypefaceCompat {
    public static final TypefaceCompatBaseImpl sTypefaceCompatImpl = new TypefaceCompatBaseImpl();
}
