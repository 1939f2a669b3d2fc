// Stands in for androidx.core.provider.FontsContractCompat.FontInfo (as fonts.FontResult): a fetched font file and its result code.
package fonts;

import android.net.Uri;

public class FontResult {
    public int resultCode;
    public Uri uri;
}
