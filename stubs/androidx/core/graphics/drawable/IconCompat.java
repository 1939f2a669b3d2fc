// Stands in for androidx.core.graphics.drawable.IconCompat: a bitmap icon turned into a framework Icon.
package androidx.core.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

public class IconCompat {
    // The icon's bitmap.
    public Object b;

    /** Only the bitmap type (1) is made by the app. */
    public IconCompat(int type) {
    }

    public Icon f(Context context) {
        return Icon.createWithBitmap((Bitmap) b);
    }
}
