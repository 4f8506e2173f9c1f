/*
 * Serves files through the AndroidX FileProvider and changes only query, so that callers get its
 * cursor inside a CursorWrapper.
 */
package com.evledor.mobile.android.cp;

import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import android.database.CursorWrapper;

/**
 * {@link FileProvider} whose query results are wrapped for legacy callers.
 */
public class LegacyCompatFileProvider extends FileProvider {

    private static final String TAG = "LegacyCompatFilePrvdr";

    @NonNull
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // The wrapper forwards every cursor call to the cursor the parent built, so the columns
        // and rows are unchanged.
        return new CursorWrapper(super.query(uri, projection, selection, selectionArgs, sortOrder));
    }
}
