/*
 * File-name and media-type helpers: extension extraction, name without extension, recursive
 * deletion, classifying a path as image, audio, video or APK, and choosing a MediaStore table for
 * a path. Classification goes by extension alone, except for .3gp, which is opened with
 * MediaPlayer to see whether it has a video track. getContentUriForPath uses isMediaSupported and
 * getFileType to pick the table kind. It then picks the external or internal variant by comparing
 * the path with the storage roots.
 */
package com.dalverio.mp3cutterjoiner.utils;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {
    public static final String HIDDEN_PREFIX = ".";
    // Media file type
    public static final int MEDIA_TYPE_UNKNOWN = 0;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_AUDIO = 2;
    public static final int MEDIA_TYPE_VIDEO = 3;
    public static final int MEDIA_TYPE_APK = 4;

    /**
     * Returns the text between the last "/" and the last ".": "/a/song.mp3" and "song.mp3" both
     * give "song". With no dot, or when the last dot comes before the last slash as in
     * "/a.b/song", the whole path is returned unchanged.
     */
    public static String getNameWithoutExtension(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        int slashIndex = path.lastIndexOf("/");
        int index = path.lastIndexOf(".");
        String result = path;
        if (index >= 0 && slashIndex <= index) {
            slashIndex = slashIndex >= 0 ? slashIndex + 1 : 0;
            result = path.substring(slashIndex, index);
        }
        return result;
    }

    /**
     * A null, blank or missing name returns true, as there is nothing to delete. A file is deleted
     * directly. A directory is emptied recursively, and the result is whether the directory itself
     * was removed.
     */
    public static boolean deleteFile(String fileName) {
        if (fileName == null || fileName.trim().length() == 0) {
            return true;
        }
        File file = new File(fileName);
        if (!file.exists()) {
            return true;
        }
        if (file.isFile()) {
            return file.delete();
        }
        if (!file.isDirectory()) {
            return false;
        }
        // A directory that cannot be listed cannot be emptied, so it is not deleted.
        File[] files = file.listFiles();
        if (files == null) {
            return false;
        }
        // Per-child results are not checked; any child left behind makes the final file.delete()
        // return false because the directory is not empty.
        for (File f : files) {
            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                deleteFile(f.getAbsolutePath());
            }
        }
        return file.delete();
    }

    /**
     * Exact, case-sensitive match on the extension with its dot: "a.mp3" passes and "a.MP3" does
     * not.
     */
    public static boolean isMediaSupported(String path) {
        ArrayList<String> formatList = new ArrayList<>(Arrays.asList(".3gp", ".mp4", ".webm", ".m4a", ".aac", ".mp3",
                ".flac", ".mid", ".xmf", ".mxmf", ".rtttl", ".rtx", ".ota", ".imy", ".wav", ".ogg", ".mkv", ".bmp",
                ".gif", ".jpg", ".png", ".webp"));

        return formatList.contains(getExtension(path));
    }

    /**
     * Audio is checked first, so ".mkv" and ".m4p", which are in both the audio and video lists,
     * count as audio. The extension is lowercased before matching, so ".MP3" is audio here
     * although isMediaSupported rejects it. ".3gp" is in no list and goes to the probe below.
     */
    public static int getFileType(String filePath) {
        List<String> videoExtension = Arrays.asList(".webm", ".mkv", ".flv", ".vob", ".ogv", ".drc", ".avi", ".mov",
                ".wmv", ".rmvb", ".asf", ".amv", ".mp4", ".m4p", ".m4v", ".mp2", ".mpg", ".mpeg", ".mpv", ".m2v", ".3g2");
        List<String> audioExtension = Arrays.asList(".aa", ".aac", ".mid", ".xmf", ".mxmf", ".rtttl", ".rtx", ".ota",
                ".imy", ".aax", ".act", ".aiff", ".mkv", ".amr", ".au", ".awb", ".flac", ".dvf", ".gsm", ".m4a", ".m4b",
                ".m4p", ".mp3", ".mpc", ".ogg", ".mogg", ".opus", ".rm", ".raw", ".wav", ".wma");
        List<String> imageExtension = Arrays.asList(".jpeg", ".jpg", ".png", ".gif", ".tiff", ".bmp", ".webp");
        if (TextUtils.isEmpty(filePath)) {
            return MEDIA_TYPE_UNKNOWN;
        }
        String extension = getExtension(filePath);
        if (audioExtension.contains(extension.toLowerCase())) {
            return MEDIA_TYPE_AUDIO;
        } else if (imageExtension.contains(extension.toLowerCase())) {
            return MEDIA_TYPE_IMAGE;
        } else if (videoExtension.contains(extension.toLowerCase())) {
            return MEDIA_TYPE_VIDEO;
        } else if (extension.equalsIgnoreCase(".apk")) {
            return MEDIA_TYPE_APK;
        } else if (extension.equalsIgnoreCase(".3gp")) {
            File file = new File(filePath);
            if (is3gpFileVideo(file)) {
                return MEDIA_TYPE_VIDEO;
            } else {
                return MEDIA_TYPE_AUDIO;
            }
        }
        return MEDIA_TYPE_UNKNOWN;
    }

    /**
     * Returns the suffix from the last dot, dot included: "song.mp3" gives ".mp3", and "noext"
     * gives "". The dot may lie in a directory name, so "/a.b/song" gives ".b/song".
     */
    public static String getExtension(String fileName) {

        if (fileName == null) {
            return "";
        }

        int lastDot = fileName.lastIndexOf(".");
        if (lastDot >= 0) {
            return fileName.substring(lastDot);
        }

        return "";
    }

    /**
     * Prepares a MediaPlayer on the file and counts a positive video height as a video track. Any
     * failure to open or prepare leaves the height at 0, so an unreadable .3gp counts as audio.
     */
    private static boolean is3gpFileVideo(File mediaFile) {
        int videoHeight = 0;
        MediaPlayer mp = new MediaPlayer();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(mediaFile);
            FileDescriptor fd = fis.getFD();
            mp.setDataSource(fd);
            mp.prepare();
            videoHeight = mp.getVideoHeight();
        } catch (Exception e) {

        } finally {
            // The player and the file are released whether or not the probe worked.
            mp.release();
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
        return videoHeight > 0;
    }

    /**
     * Unknown and unsupported types use the generic Files tables. Image maps to the image tables,
     * audio to the audio tables, and video to the video tables.
     */
    public static Uri getContentUriForPath(String filePath) {
        Uri externalFileUri = MediaStore.Files.getContentUri("external");
        Uri internalFileUri = MediaStore.Files.getContentUri("internal");
        int type = MEDIA_TYPE_UNKNOWN;
        if (isMediaSupported(filePath)) {
            type = FileUtils.getFileType(filePath);
        }
        switch (type) {
            case MEDIA_TYPE_IMAGE:
                externalFileUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                internalFileUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
                break;
            case MEDIA_TYPE_AUDIO:
                externalFileUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                internalFileUri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                break;
            case MEDIA_TYPE_VIDEO:
                externalFileUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                internalFileUri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
                break;
        }

        // SECONDARY_STORAGE, when set, is a colon-separated list of mount roots. A path under any
        // of them, or under the primary external storage directory, gets the external table, and
        // any other path gets the internal one. For example, /storage/emulated/0/Music/a.mp3, with
        // a primary root of /storage/emulated/0, gives the external audio table.
        String secStore = System.getenv("SECONDARY_STORAGE");
        String[] strings = secStore != null ? secStore.split(":") : new String[0];
        for (String str : strings) {
            if (filePath.startsWith(str)) {
                return externalFileUri;
            }
        }
        if (filePath.startsWith(Environment.getExternalStorageDirectory().getPath())) {
            return externalFileUri;
        }
        return internalFileUri;
    }
}
