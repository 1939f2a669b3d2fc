// Stands in for androidx.emoji2.text.MetadataRepo: the emoji typeface and its metadata.
package androidx.emoji2.text;

import android.graphics.Typeface;

import java.nio.ByteBuffer;

public class MetadataRepo {
    public MetadataRepo(Typeface typeface, ByteBuffer metadata) {
    }
}
