// Stands in for androidx.emoji2.text.MetadataListReader: only the read its load dispatcher calls.
package androidx.emoji2.text;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

public class MetadataListReader {
    public static ByteBuffer read(MappedByteBuffer buffer) {
        return buffer;
    }
}
