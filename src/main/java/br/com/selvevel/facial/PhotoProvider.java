package br.com.selvevel.facial;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;

/**
 * Serves content://br.com.selvevel.facial.photos/camera.jpg, the file camera.jpg in the cache
 * folder, so the camera app that MainActivity starts can write the picture there and the activity
 * can read it back. Nothing else is served.
 */
public final class PhotoProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!uri.getPathSegments().equals(Collections.singletonList("camera.jpg")))
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "camera.jpg"), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
}
