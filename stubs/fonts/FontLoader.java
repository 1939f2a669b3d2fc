// Stands in for androidx.core.content.res.ResourcesCompat's font callback (as fonts.FontLoader): only the listener its font dispatcher calls.
package fonts;

import android.graphics.Typeface;

public class FontLoader {
    public interface Listener {
        void deliver(Typeface typeface);
    }
}
