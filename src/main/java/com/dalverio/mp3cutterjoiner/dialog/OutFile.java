/*
 * Carries an export target between components: the full path, the file name with extension, and
 * the title, artist and album tags. As a Parcelable it writes the five strings in one fixed order
 * and reads them back in that same order through CREATOR.
 */
package com.dalverio.mp3cutterjoiner.dialog;

import android.os.Parcel;
import android.os.Parcelable;

public class OutFile implements Parcelable{

    public String path;
    public String title;
    public String artist;
    public String album;
    public String fileName;

    /**
     * Null tags become empty strings; path and fileName are stored as given.
     */
    public OutFile(String path, String title, String artist, String album, String fileName) {
        this.path = path;
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.fileName = fileName;
    }

    /**
     * Must read in the order writeToParcel writes: path, title, artist, album, fileName.
     */
    protected OutFile(Parcel in) {
        path = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        fileName = in.readString();
    }

    public static final Creator<OutFile> CREATOR = new OutFileCreator();

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no contents flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(fileName);
    }

    static class OutFileCreator implements Creator<OutFile> {
        @Override
        public OutFile createFromParcel(Parcel in) {
            return new OutFile(in);
        }

        @Override
        public OutFile[] newArray(int size) {
            return new OutFile[size];
        }
    }
}
