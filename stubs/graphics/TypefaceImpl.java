// Stands in for androidx.core's TypefaceCompatBaseImpl (as graphics.TypefaceImpl): builds a typeface from fetched font files.
package graphics;

import android.content.Context;
import android.graphics.Typeface;
import android.os.ParcelFileDescriptor;

import fonts.FontResult;

public class TypefaceImpl {
    /** The typeface of the first font that opens, or null. */
    public Typeface createFromFontInfo(Context context, FontResult[] fonts, int style) {
        for (FontResult font : fonts) {
            try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(font.uri, "r")) {
                return new Typeface.Builder(pfd.getFileDescriptor()).build();
            } catch (Exception e) {
                // Tries the next font.
            }
        }
        return null;
    }
}
