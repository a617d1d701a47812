/*
 * Background loader that queries the external and internal audio tables of the MediaStore and
 * keeps only tracks with a positive duration, optionally narrowed to titles containing a filter
 * string. Both results are joined in one MergeCursor, external rows first. Each table is sorted
 * newest-modified first, but the merged rows are not re-sorted across the two tables. A load is
 * forced whenever the loader starts, and content-change reloads are passed on only while the
 * storage read permission is held. The COL_*_INDX constants are positions in the two projections
 * below and must follow their order.
 */
package com.dalverio.mp3cutterjoiner.utils;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.ContentResolverCompat;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads audio files from the external and internal media stores.
 */
public class DataLoader extends AsyncTaskLoader<Cursor> {
    /**
     * Positions 0 to 11 of both projections. Position 12, the source flag, has no constant here.
     */
    public static final int COL_ID_INDX = 0;
    public static final int COL_DATA_INDX = 1;
    public static final int COL_TITLE_INDX = 2;
    public static final int COL_ARTIST_INDX = 3;
    public static final int COL_ALBUM_INDX = 4;
    public static final int COL_DURATION_INDX = 5;
    public static final int COL_DATE_MODIFIED_INDX = 6;
    public static final int COL_IS_RINGTONE_INDX = 7;
    public static final int COL_IS_ALARM_INDX = 8;
    public static final int COL_IS_NOTIFICATION_INDX = 9;
    public static final int COL_IS_MUSIC_INDX = 10;
    public static final int COL_MIME_TYPE_INDX = 11;

    /**
     * The last entry wraps the table URI in double quotes. SQLite treats a double-quoted token
     * that names no column as a string literal, so each row carries that URI text at position 12,
     * marking which table it came from.
     */
    private static final String[] EXTERNAL_COLUMNS = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.MIME_TYPE,
            //data source id flag
            "\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "\""
    };

    /**
     * Same layout as EXTERNAL_COLUMNS, with the internal table's URI as the flag at position 12.
     */
    private static final String[] INTERNAL_COLUMNS = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.IS_RINGTONE,
            MediaStore.Audio.Media.IS_ALARM,
            MediaStore.Audio.Media.IS_NOTIFICATION,
            MediaStore.Audio.Media.IS_MUSIC,
            MediaStore.Audio.Media.MIME_TYPE,
            //data source id flag
            "\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "\""
    };

    /**
     * Title substring to match; null or empty means no title filter.
     */
    private String mFilter;

    public DataLoader(Context context, String filter) {
        super(context);
        this.mFilter = filter;
    }

    /**
     * Maps the extension of url to a MIME type, so "a/b.mp3" gives "audio/mpeg". An unknown or
     * missing extension gives null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    public static Loader<Cursor> getLoader(Context context, String filter) {
        return new DataLoader(context, filter);
    }

    /**
     * Without the read-storage permission, reloads triggered by observed content changes are
     * dropped, so no reload starts while storage cannot be read.
     */
    @Override
    public void onContentChanged() {
        if (PermissionUtils.hasSelfPermissions(getContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            super.onContentChanged();
        }
    }

    @Override
    protected void onStartLoading() {
        // No cursor is cached, so every start runs a fresh query on a background thread.
        forceLoad();
    }

    @Override
    public Cursor loadInBackground() {
        return createCursor(mFilter);
    }


    /**
     * Starts from "(duration > 0)". A filter such as "rock" adds " AND (title LIKE ?)" bound to
     * "%rock%", so the text goes in as a parameter, not as SQL. A filter containing "%" returns
     * null instead of a cursor.
     */
    private Cursor createCursor(String filter) {
        String selection = "(" + MediaStore.Audio.AudioColumns.DURATION + " > 0)";
        String[] selectionArgs = null;

        List<String> selectionParams = null;
        if (!TextUtils.isEmpty(filter)) {
            if (filter.contains("%")) {
                return null;
            }
            selectionParams = new ArrayList<>();
            String fileNameQuery = "%" + filter + "%";
            selection += " AND (" + MediaStore.Audio.AudioColumns.TITLE + " LIKE ?)";
            selectionParams.add(fileNameQuery);
        }

        if (selectionParams != null) {
            selectionArgs = selectionParams.toArray(new String[selectionParams.size()]);
        }

        Cursor externalCursor = getExternalAudioCursor(selection, selectionArgs);
        Cursor internalCursor = getInternalAudioCursor(selection, selectionArgs);

        // Both projections share positions 0 to 11, so one set of indexes reads rows from either
        // table.
        return new MergeCursor(new Cursor[]{externalCursor, internalCursor});
    }

    private Cursor getInternalAudioCursor(String selection, String[] selectionArgs) {
        // The trailing null is the cancellation signal, so this query cannot be cancelled.
        return ContentResolverCompat.query(getContext().getContentResolver(), MediaStore.Audio.Media.INTERNAL_CONTENT_URI, INTERNAL_COLUMNS,
                selection, selectionArgs, MediaStore.Audio.Media.DATE_MODIFIED + " DESC", null);
    }

    private Cursor getExternalAudioCursor(String selection, String[] selectionArgs) {
        return getContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, EXTERNAL_COLUMNS,
                selection, selectionArgs, MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
    }
}
