/*
 * A plain holder filled through setters. Path, name, duration and albumId have getters; bitrate,
 * codec, duration text and format can be set but have no getter in this class.
 */
package com.dalverio.mp3cutterjoiner.music;

/**
 * One audio file picked into a tool. The duration is in milliseconds.
 */
public class Music {
    /**
     * The file's path or URI string, which the cutter hands to ffmpeg after -i.
     */
    private String path;
    private String name;
    private String audioBitrate;
    private String audioCodec;
    /**
     * Milliseconds, as set from the probe's durationInMilli; the cutter casts it to int for its
     * seek bar ranges.
     */
    private long duration;
    private String durationStr;
    private String format;
    private long albumId;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAudioBitrate(String audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public void setAudioCodec(String audioCodec) {
        this.audioCodec = audioCodec;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setDurationStr(String durationStr) {
        this.durationStr = durationStr;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }
}
