// Stands in for androidx.core.graphics.TypefaceCompat (as graphics.TypefaceHelper): only the implementation field its emoji loader reads.
package graphics;

public class TypefaceHelper {
    public static final TypefaceImpl impl = new TypefaceImpl();
}
