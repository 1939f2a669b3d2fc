// Stands in for androidx.emoji2.text.FontRequestEmojiCompatConfig: only the loader fields and methods its load dispatcher uses.
package androidx.emoji2.text;

import android.content.Context;

import androidx.core.provider.FontsContractCompat;

public class FontRequestEmojiCompatConfig {
    public static class FontRequestMetadataLoader {
        public final Object mLock = new Object();
        public EmojiCompat.MetadataRepoLoaderCallback mCallback;
        public Context mContext;

        public FontsContractCompat.FontInfo retrieveFontInfo() {
            return null;
        }

        public void cleanUp() {
        }
    }
}
