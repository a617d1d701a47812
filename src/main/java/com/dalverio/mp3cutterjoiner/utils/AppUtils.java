/*
 * Static Android helpers: screen width, hiding the soft keyboard, turning file paths into URIs and
 * play or browse intents, converting between clock strings and milliseconds in UTC, and looking up
 * or registering files in the MediaStore. The MediaStore helpers rely on FileUtils. Its extension
 * checks decide which content table to query, and its name stripping supplies a fallback title.
 * getPlayIntent builds on getUri. getRingtoneUri queries first and inserts a new row only when the
 * file has no row yet and exists on disk.
 */
package com.dalverio.mp3cutterjoiner.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AppUtils {

    /**
     * Passed to MediaScannerConnection.scanFile in notifySystem; the scan result it receives is
     * not acted on.
     */
    static class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {

        @Override
        public void onScanCompleted(String path, Uri uri) {

        }
    }

    public static int getScreenWidth(Context context) {
        Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();

        // Display.getSize is tried first; on a runtime lacking that method, the NoSuchMethodError
        // falls back to the older getWidth and getHeight calls. Only point.x is returned.
        try {
            display.getSize(point);
        } catch (NoSuchMethodError err) {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point.x;
    }

    /**
     * Hides the keyboard for whichever view holds focus in the activity. Nothing happens for a
     * null activity or when no view is focused, since there is then no window token to pass.
     */
    public static void hideSoftKey(Activity context) {
        if (context != null) {
            View view = context.getCurrentFocus();
            if (view != null) {
                InputMethodManager input = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                input.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static Uri getUri(File file, Context context) {
        if (file == null) return null;
        Uri uri = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            uri = Uri.fromFile(file);
        } else {
            uri = FileProvider.getUriForFile(
                    context,
                    "com.clogica.mp3cutter.fileprovider",
                    file);
        }
        return uri;
    }



    /**
     * Parses a clock string by putting the epoch date in front of it, so the parsed instant in UTC
     * equals the elapsed milliseconds: "00:01:30" with "HH:mm:ss" becomes 1970-01-01 00:01:30 UTC,
     * which is 90000. Text that does not match the pattern gives -1.
     */
    public static long getTimeFromPattern(String pattern, String date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd " + pattern);
        // Without UTC the device time zone would shift the result by its offset, and in zones east
        // of UTC small values would even turn negative.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date1 = dateFormat.parse("1970-01-01 " + date);
            return date1.getTime();
        } catch (ParseException e) {
        }
        return -1;
    }

    /**
     * The inverse of getTimeFromPattern: 90000 with "HH:mm:ss" gives "00:01:30".
     */
    public static String formatTime(String pattern, long millis) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        // UTC is needed here too: formatting 90000 in a UTC+2 zone would print "02:01:30".
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date(millis));
    }

    /**
     * A view intent for a saved audio file, readable by the player that takes it.
     */
    public static Intent getPlayIntent(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUri(new File(path), context), "audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Tints the text cursor; platforms before Q keep their own cursor.
     */
    public static void setCursorColor(EditText editText, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setColor(color);
            // Two pixels wide and one text line tall; without setSize the drawable reports no
            // intrinsic size to draw the cursor with.
            cursor.setSize(2, editText.getLineHeight());
            editText.setTextCursorDrawable(cursor);
        }
    }

    /**
     * Asks the media scanner to index the file so it appears in MediaStore queries such as those
     * in retrieveMediaTitle and DataLoader. Before KitKat only the scan broadcast is sent. From
     * KitKat on the same broadcast is sent, and scanFile is also called with null MIME types, so
     * the scanner infers the type from the file.
     */
    public static void notifySystem(Context context, String path) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent.setData(Uri.fromFile(new File(path)));
            context.sendBroadcast(scanFileIntent);
        } else {
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent.setData(Uri.fromFile(new File(path)));
            context.sendBroadcast(scanFileIntent);
            MediaScannerConnection.scanFile(context,
                    new String[]{path}, null,
                    new MediaScanListener());
        }
    }

    /**
     * A null context or empty url is ignored. NEW_TASK allows starting from a non-activity
     * context. resolveActivity avoids ActivityNotFoundException: when no app handles the URL,
     * nothing happens.
     */
    public static void openUrl(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Intent webBrowse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        webBrowse.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName componentName = webBrowse.resolveActivity(context.getPackageManager());
        if (componentName != null) {
            context.startActivity(webBrowse);
        }
    }

    /**
     * Like hideSoftKey, but takes the view directly. Nothing happens for a null view or when the
     * input service is unavailable.
     */
    public static void hideSoftInput(View view, Context context) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context
                    .INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * An empty path gives "" and a null context gives the path itself. Otherwise the TITLE of the
     * row whose DATA equals the path is read from the table chosen by
     * FileUtils.getContentUriForPath. When no row matches, the title is empty or the query throws,
     * the file name without extension is returned: "/sdcard/Music/song.mp3" gives "song".
     */
    public static String retrieveMediaTitle(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        if (context == null) {
            return path;
        }

        String title = null;
        Cursor cursor = null;

        String[] requestColumns = new String[]{MediaStore.MediaColumns.TITLE};
        int type = FileUtils.MEDIA_TYPE_UNKNOWN;
        if (FileUtils.isMediaSupported(path)) {
            type = FileUtils.getFileType(path);
        }
        switch (type) {
            case FileUtils.MEDIA_TYPE_IMAGE:
                requestColumns = new String[]{MediaStore.MediaColumns.TITLE};
                break;
            case FileUtils.MEDIA_TYPE_AUDIO:
                requestColumns = new String[]{MediaStore.MediaColumns.TITLE};
                break;
            case FileUtils.MEDIA_TYPE_VIDEO:
                requestColumns = new String[]{MediaStore.MediaColumns.TITLE};
                break;
        }

        Uri mediaUri = FileUtils.getContentUriForPath(path);
        if (mediaUri != null) {
            try {
                // The match is on the exact path string in the DATA column. Any exception is
                // dropped so that the name fallback below applies.
                cursor = context.getContentResolver().query(mediaUri, requestColumns, MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    title = cursor.getString(0);
                }
            } catch (Exception e) {
            } finally {
                // Closed in finally so the cursor is released even when the query or read throws.
                if (cursor != null) {
                    cursor.close();
                }
                cursor = null;
            }
        } else {
            return FileUtils.getNameWithoutExtension(path);
        }

        if (TextUtils.isEmpty(title)) {
            return FileUtils.getNameWithoutExtension(path);
        } else {
            return title;
        }
    }

    /**
     * Only paths whose extension FileUtils.isMediaSupported accepts get a URI; any other path
     * gives null. The table comes from getContentUriForPath, so an .mp3 on external storage
     * resolves against the external audio table.
     */
    public static Uri getRingtoneUri(Context context, String srcPath) {
        Uri mediaUri = FileUtils.getContentUriForPath(srcPath);
        if (FileUtils.isMediaSupported(srcPath)) {
            return getRingtoneContentUri(context, new File(srcPath), mediaUri);
        }
        return null;
    }

    /**
     * An existing row gives the table URI with its ID appended, for example .../audio/media/42 for
     * row 42. If no row matches the absolute path and the file exists, a row holding only the path
     * is inserted and the resolver's returned URI is passed back. Otherwise the result is null.
     */
    private static Uri getRingtoneContentUri(Context context, File file, Uri uri) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri newUri = Uri.withAppendedPath(uri, "" + id);
            return newUri;
        }
        // Closes a cursor that came back empty, which the branch above does not reach.
        if (cursor != null) cursor.close();

        if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, filePath);
            return context.getContentResolver().insert(uri, values);
        }
        return null;
    }
}
