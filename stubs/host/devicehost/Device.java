package devicehost;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for what the device gives the app and Robolectric does not: the media store and its
 * scanner (ffprobe reads the tags), which answers the app's scan requests, the media player's
 * knowledge of the audio files on the disk, the database file of the server stand-in, and the
 * storage grant a user taps.
 */
public final class Device {

    private Device() {
    }

    /**
     * Lays out an empty shared storage where a device has it, /storage/emulated/0 on this machine
     * (the platform names media volumes by that path, and the app keeps it in static fields),
     * registers the media store and its scanner, lets the media player play every audio file on
     * the disk and points the database stand-in at stubs/data/database.json.
     */
    public static void setUp() throws IOException {
        File external = new File("/storage/emulated/0");
        if (external.exists()) {
            try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(external.toPath())) {
                files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        external.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter scanRequests = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanRequests.addDataScheme("file");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                File file = new File(intent.getData().getPath());
                try {
                    if (file.exists()) {
                        scan(file);
                    } else {
                        context.getContentResolver().delete(MediaStore.Audio.Media.getContentUriForPath(file.getPath()),
                                MediaStore.MediaColumns.DATA + " = ?", new String[]{file.getPath()});
                    }
                } catch (IOException | InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }, scanRequests);
        ShadowMediaPlayer.setMediaInfoProvider(Device::mediaInfo);
        System.setProperty(FirebaseDatabase.FILE_PROPERTY, new File("stubs/data/database.json").getAbsolutePath());
    }

    public static void grantStorage(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Copies a file into the device's Music folder and scans it.
     */
    public static File copyToMusic(File source) throws IOException, InterruptedException {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        File target = new File(music, source.getName());
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        scan(target);
        return target;
    }

    /**
     * Adds or updates the file's row as the media scanner would (title, artist, album and duration
     * from its tags). Returns the row's URI.
     */
    public static Uri scan(File file) throws IOException, InterruptedException {
        Map<String, String> tags = probe(file);
        long durationMs = Math.round(Double.parseDouble(tags.getOrDefault("duration", "0")) * 1000);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.TITLE, tags.get("TAG:title"));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, tags.get("TAG:artist"));
        values.put(MediaStore.Audio.AudioColumns.ALBUM, tags.get("TAG:album"));
        values.put(MediaStore.Audio.AudioColumns.DURATION, durationMs);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, file.getName().endsWith(".mp3") ? "audio/mpeg"
                : "audio/" + file.getName().substring(file.getName().lastIndexOf('.') + 1));
        // The volume is the one the platform names for the path.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor row = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + " = ?", new String[]{file.getAbsolutePath()}, null)) {
            if (row.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(table, row.getLong(0));
                resolver.update(uri, values, null, null);
                return uri;
            }
        }
        return resolver.insert(table, values);
    }

    /**
     * What the media player knows of a path or file: URI: the duration of an audio file on the
     * disk, as ffprobe reads it; anything else does not play.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            Field value = DataSource.class.getDeclaredField("dataSource");
            value.setAccessible(true);
            String path = Uri.parse((String) value.get(source)).getPath();
            String duration = path == null || !new File(path).isFile() ? null : probe(new File(path)).get("duration");
            return duration == null || !duration.matches("[\\d.]+") ? null
                    : new ShadowMediaPlayer.MediaInfo((int) Math.round(Double.parseDouble(duration) * 1000), 0);
        } catch (ReflectiveOperationException | IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * ffprobe's format duration and tags, as "duration" and "TAG:name".
     */
    public static Map<String, String> probe(File file) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "format=duration:format_tags=title,artist,album", "-of", "default=nw=1",
                file.getAbsolutePath()).redirectErrorStream(true).start();
        Map<String, String> values = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    values.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        }
        process.waitFor();
        return values;
    }
}
