// Stands in for androidx.core.graphics.TypefaceCompatBaseImpl: builds a typeface from fetched font files.
package androidx.core.graphics;

import android.content.Context;
import android.graphics.Typeface;
import android.os.ParcelFileDescriptor;

import androidx.core.provider.FontsContractCompat;

public class TypefaceCompatBaseImpl {
    /** The typeface of the first font that opens, or null. */
    public Typeface createFromFontInfo(Context context, FontsContractCompat.FontInfo[] fonts, int style) {
        for (FontsContractCompat.FontInfo font : fonts) {
            try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(font.getUri(), "r")) {
                return new Typeface.Builder(pfd.getFileDescriptor()).build();
            } catch (Exception e) {
                // Tries the next font.
            }
        }
        return null;
    }
}
