/*
 * Hands a file from the app's files/updates folder to whoever opens one of this provider's content
 * URIs, always read-only, and reports the Android package MIME type for every URI, whatever it
 * names. onCreate needs no setup, and query, insert, delete and update do nothing beyond returning
 * null or 0.
 */
package com.meltevel.barber;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the downloaded update (files/updates/&lt;name&gt;) read-only to the system installer. */
public class ApkProvider extends ContentProvider {
    private static final String APK_MIME = "application/vnd.android.package-archive";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return APK_MIME;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Only the last path segment names the file. A URI without one, or whose decoded segment
        // still holds a slash, fails before any lookup.
        if (name == null || name.contains("/")) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(new File(getContext().getFilesDir(), "updates"), name);
        // A missing name and a directory both fail isFile and give the same exception.
        if (!file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
