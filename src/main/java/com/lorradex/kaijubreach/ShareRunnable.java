/*
 * Runnable with two jobs fixed by the constructor. Mode 0 issues an HTTP GET through AndroidAPI.
 * Mode 1 empties a pdf_share cache folder, copies a file into it and builds a FileProvider URI for
 * the copy. The file work runs on the calling thread, and only the follow-up step or the error is
 * posted to ShareUtils.mainHandler.
 */
package com.lorradex.kaijubreach;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import androidx.activity.ComponentActivity;
import androidx.core.content.FileProvider;

import java.io.File;

import palette.ShareUtils;

import java.util.Iterator;

import kotlin.io.ConstantsKt;
import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;

public final class ShareRunnable implements Runnable {

    public final int mode;
    public final Object context;
    public final String name;
    /**
     * Mode 0 stores the AndroidAPI here and the callback id in context. Mode 1 stores the source
     * File here and the activity in context.
     */
    public final Object file;

    public ShareRunnable(AndroidAPI api, String name, String arg) {
        mode = 0;
        this.name = name;
        this.file = api;
        this.context = arg;
    }

    public ShareRunnable(ComponentActivity context, String name, File file) {
        mode = 1;
        this.context = context;
        this.name = name;
        this.file = file;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                AndroidAPI api = (AndroidAPI) file;
                String callbackId = (String) context;
                api.httpGet(this.name, callbackId);
                break;
            }
            default: {
                Context ctx = (ComponentActivity) context;
                File source = (File) file;
                Handler main = ShareUtils.mainHandler;
                try {
                    File shareDir = new File(ctx.getCacheDir(), "pdf_share");
                    // Clear old share cache before every new share.
                    FileTreeWalk cacheDir = new FileTreeWalk(shareDir, FileWalkDirection.BOTTOM_UP);
                    // The walk is bottom-up, so each directory's files are deleted before the
                    // directory itself, and pdf_share comes last. A file that no longer exists
                    // counts as deleted.
                    boolean allDeleted = true;
                    Iterator<File> it = cacheDir.iterator();
                    while (it.hasNext()) {
                        File f = it.next();
                        //noinspection ResultOfMethodCallIgnored
                        allDeleted = (f.delete() || !f.exists()) && allDeleted;
                    }

                    //noinspection ResultOfMethodCallIgnored
                    shareDir.mkdirs();
                    // The folder is recreated just before this because the bottom-up walk removes
                    // pdf_share itself.
                    File toShare = new File(shareDir, ShareUtils.toFileName(name));
                    // Overwrite is false, so if the cleanup failed to delete an earlier copy,
                    // copyTo throws and the catch runs.
                    FilesKt.copyTo(source, toShare, false, ConstantsKt.DEFAULT_BUFFER_SIZE);

                    // The authority is the package name plus ".fileprovider". getUriForFile throws
                    // if toShare lies outside the provider's configured paths, which also falls
                    // into the catch.
                    Uri uri = FileProvider.getUriForFile(
                            ctx, ctx.getPackageName() + ".fileprovider", toShare);
                    main.post(new androidx.emoji2.text.PdfShareRunnable(ctx, uri, toShare, 1));
                } catch (Exception e) {
                    // A failure in cleanup, copying or URI building is posted, with the context,
                    // to the main handler instead of escaping from run.
                    main.post(new androidx.camera.core.PopupOrErrorRunnable(4, ctx, e));
                }
            }
        }
    }
}
