// Stands in for androidx.core.content.res.ResourcesCompat: only the font callback method its font dispatcher calls.
package androidx.core.content.res;

import android.graphics.Typeface;

public final class ResourcesCompat {
    public abstract static class FontCallback {
        public abstract void onFontRetrieved(Typeface typeface);
    }
}
