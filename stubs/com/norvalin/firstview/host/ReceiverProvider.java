/*
 * Stand-in for the receiving app's content provider, which is not part of this project: it
 * appends the bytes of each insert to the temp folder's firstview-receiver.bin (for example
 * /tmp/firstview-receiver.bin), emptied when the provider is created.
 */
package com.norvalin.firstview.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.norvalin.firstview.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReceiverProvider extends ContentProvider {

    private long inserts;

    public static File file() {
        return new File(System.getProperty("java.io.tmpdir"), "firstview-receiver.bin");
    }

    @Override
    public boolean onCreate() {
        file().delete();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try (FileOutputStream out = new FileOutputStream(file(), true)) {
            out.write(values.getAsByteArray(IO.CONTENT_PROVIDER_KEY));
        } catch (IOException e) {
            return null;
        }
        return ContentUris.withAppendedId(uri, ++inserts);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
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
