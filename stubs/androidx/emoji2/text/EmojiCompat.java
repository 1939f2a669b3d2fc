// Stands in for androidx.emoji2.text.EmojiCompat: only the metadata loader callback its font loader reports to.
package androidx.emoji2.text;

public class EmojiCompat {
    public abstract static class MetadataRepoLoaderCallback {
        public abstract void onLoaded(MetadataRepo metadataRepo);

        public abstract void onFailed(Throwable throwable);
    }
}
