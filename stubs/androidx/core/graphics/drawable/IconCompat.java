// Stands in for androidx.core.graphics.drawable.IconCompat: a bitmap icon turned into a framework Icon.
package androidx.core.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

public class IconCompat {
    public Bitmap bitmap;

    /** Only the bitmap type (Icon.TYPE_BITMAP) is made by the app. */
    public IconCompat(int type) {
    }

    public Icon toIcon(Context context) {
        return Icon.createWithBitmap(bitmap);
    }
}
