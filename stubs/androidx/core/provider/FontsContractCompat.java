// Stands in for androidx.core.provider.FontsContractCompat: only FontInfo, a fetched font file and its result code.
package androidx.core.provider;

import android.net.Uri;

public class FontsContractCompat {
    public static class FontInfo {
        private Uri mUri;
        private int mResultCode;

        public Uri getUri() {
            return mUri;
        }

        public int getResultCode() {
            return mResultCode;
        }
    }
}
