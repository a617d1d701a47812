package devicehost;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Stand-in for the device's media store, which Robolectric lacks: a provider on authority "media"
 * over an in-memory SQLite database, with the external and internal audio, files and video tables
 * and the columns the app reads and writes. Row URIs (".../media/7") address one row; the volume
 * external_primary is the external one.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
            + "_display_name TEXT, title TEXT, artist TEXT, album TEXT, album_id INTEGER DEFAULT 0, "
            + "duration INTEGER DEFAULT 0, date_modified INTEGER DEFAULT 0, _size INTEGER DEFAULT 0, "
            + "mime_type TEXT, is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, "
            + "is_notification INTEGER DEFAULT 0, is_music INTEGER DEFAULT 1";
    private static final String[] TABLES = {"audio", "files", "video"};

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Passing null as the name gives an in-memory database, so rows last only as long as this
        // provider object, unlike the device's media store, which keeps them on disk.
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String volume : new String[]{"external", "internal"}) {
                    for (String table : TABLES) {
                        db.execSQL("CREATE TABLE " + table + "_" + volume + " (" + COLUMNS + ")");
                    }
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    /**
     * content://media/external/audio/media[/id] is audio_external, .../file is files, .../video/media
     * is video. Anything else (album art) is no table here.
     */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            throw new IllegalArgumentException("unknown media uri " + uri);
        }
        String kind = segments.get(1).equals("file") ? "files" : segments.get(1);
        for (String table : TABLES) {
            if (table.equals(kind) && (kind.equals("files") || segments.size() > 2 && segments.get(2).equals("media"))) {
                return table + "_" + (segments.get(0).equals("internal") ? "internal" : "external");
            }
        }
        throw new IllegalArgumentException("unknown media uri " + uri);
    }

    private static boolean isRow(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private static String where(Uri uri, String selection) {
        if (!isRow(uri)) {
            return selection;
        }
        String byId = "_id = " + ContentUris.parseId(uri);
        return selection == null ? byId : DatabaseUtils.concatenateWhere(byId, selection);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        if (!isRow(uri)) {
            return "vnd.android.cursor.dir/" + uri.getPathSegments().get(1);
        }
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        if (isRow(uri)) {
            try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
                path = cursor.moveToFirst() ? cursor.getString(0) : null;
            } catch (IllegalArgumentException noTable) {
                path = null;
            }
        }
        if (path == null) {
            throw new FileNotFoundException("no media file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }
}
