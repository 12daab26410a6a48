/*
 * Serves one file, the cached update package brinevio_update.apk, to other apps through a content
 * URI. Only openFile does real work; getType always reports the APK MIME type, and the query and
 * write methods do nothing.
 */
package ru.brinevio.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the downloaded update to the package installer as
 * content://ru.brinevio.app.updateprovider/update.apk, read-only.
 */
public class UpdateProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other last segment is rejected before the file is touched, including the null one
        // from a URI without a path, since equals(null) is false.
        if (!"update.apk".equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
        File apkFile = new File(getContext().getCacheDir(), "brinevio_update.apk");
        // open throws FileNotFoundException when the cache file is absent, so a request made
        // before any download fails the same way as a wrong name.
        return ParcelFileDescriptor.open(apkFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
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
