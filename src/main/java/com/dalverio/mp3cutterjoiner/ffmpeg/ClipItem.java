package com.dalverio.mp3cutterjoiner.ffmpeg;

/**
 * Media properties parsed from ffmpeg output.
 */
public class ClipItem {
    public String path;

    public long durationInMilli;
    public String duration;

    public String videoCodec;
    public String frameSize;
    public String videoBitrate;
    public String frameRate;
    /**
     * Degrees as text, such as "90" or "-90", taken from any output line carrying a "rotate: N"
     * tag.
     */
    public String rotate;

    public String audioCodec;
    public String audioBitrate;
    public String audioFrequency;
    public String audioMode;

    public ClipItem(String path) {
        this.path = path;
    }

    /**
     *
     * @return true if the audio properties have been successfully parsed.
     */
    public boolean hasAudio() {
        // True once an Audio line has been parsed, because the parser sets all four fields
        // together.
        return audioCodec != null
                || audioBitrate != null
                || audioFrequency != null
                || audioMode != null;
    }

    /**
     *
     * @return true if the video properties have been successfully parsed.
     */
    public boolean isVideo() {
        return videoCodec != null
                || frameSize != null
                || videoBitrate != null;
    }

}
