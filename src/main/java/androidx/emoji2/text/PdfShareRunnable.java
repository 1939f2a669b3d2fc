// The PDF viewer's share runnable, compiled under androidx.emoji2.text (minified h); its kind 1 offers a copied PDF to other apps.
package androidx.emoji2.text;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public final class PdfShareRunnable implements Runnable {
    public final Context context;
    public final Uri uri;
    public final File file;
    public final int kind;

    public PdfShareRunnable(Context context, Uri uri, File file, int kind) {
        this.context = context;
        this.uri = uri;
        this.file = file;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The receiving app reads the file through the content URI, so it is granted read access.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, file.getName()));
    }
}
