/*
 * Content provider that hands out read-only file descriptors for files in two cache subfolders. It
 * picks the folder and the MIME type from the name's extension. Only openFile and getType do real
 * work; query, insert, delete and update return null or 0, and the authority string is chosen by
 * Demo.ON.
 */
package com.obvirel.haysh.n;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves files from the app's cache (cacheDir/share for images,
 *  cacheDir/update for APKs) as content:// URIs, read-only. */
public class ShareProv extends ContentProvider {
    public static final String AUTH = Demo.ON ? "com.obvirel.haysh.test.share" : "com.obvirel.haysh.share";

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Only the last path segment is used, and names with a slash or .. are refused, so the
        // file must be a direct child of the chosen folder.
        if (name == null || name.contains("/") || name.contains("..")) throw new FileNotFoundException();
        // an APK lives in cacheDir/update, everything else in cacheDir/share
        File f = new File(name.endsWith(".apk")
                ? new File(getContext().getCacheDir(), "update")
                : new File(getContext().getCacheDir(), "share"), name);
        // Missing files raise FileNotFoundException, the error openFile is declared to throw.
        if (!f.exists()) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String n = uri.getLastPathSegment();
        // Any name not ending in .apk, including a null name, is typed image/jpeg.
        return n != null && n.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg";
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
