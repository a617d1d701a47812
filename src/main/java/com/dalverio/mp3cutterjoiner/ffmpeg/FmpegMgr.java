package com.dalverio.mp3cutterjoiner.ffmpeg;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalverio.mp3cutterjoiner.R;
import com.dalverio.mp3cutterjoiner.utils.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installs the bundled ffmpeg binary into the app's private "bin" directory and runs it as a child
 * process.
 */
public class FmpegMgr {
    private static final String TAG = "FFMPEG";

    private String mFfmpegBin;
    private String mCmdCat = "sh cat";
    private static FmpegMgr sInstance = null;

    private FmpegMgr(Context context) throws IOException {
        installBinaries(context, false);
    }

    public static FmpegMgr getInstance(Context ctx) throws IOException {
        // A null path or a vanished file triggers a reinstall, so a failed install is retried on
        // the next call.
        if (sInstance == null || sInstance.getBinaryPath() == null ||
                !new File(sInstance.getBinaryPath()).exists()) {
            sInstance = new FmpegMgr(ctx);
            // A failed install is reported to the caller rather than run with no binary.
            if (sInstance.getBinaryPath() == null) {
                throw new IOException("ffmpeg could not be installed");
            }
        }
        return sInstance;
    }


    /**
     * install a binary program
     *
     * @param raw_id
     * @param filename
     * @return installed binary canonical path, or null on failure
     */
    private static String installBinary(Context ctx, int raw_id, String filename, boolean is_pie) {
        try {
            File f = new File(ctx.getDir("bin", 0), filename);
            if (f.exists()) {
                // An existing copy is removed before the resource is written over it.
                f.delete();
            }
            // The copy must be executable before ProcessBuilder can start it.
            FmpegMgr.copyRawFile(ctx, raw_id, f, "0755");

            return f.getCanonicalPath();
        } catch (Exception e) {
            // Failures are only logged; callers get a null path, which getInstance treats as not
            // installed.
            Log.e(TAG, "installBinary failed: " + e.getLocalizedMessage());
        }
        return null;
    }


    /**
     * copy a raw resource to a file and set its mode
     *
     * @param raw_id
     * @param file
     * @param mode
     * @throws IOException
     * @throws InterruptedException
     */
    private static void copyRawFile(Context ctx, int raw_id, File file, String mode) throws IOException, InterruptedException {
        final String abspath = file.getAbsolutePath();
        final FileOutputStream out = new FileOutputStream(file);
        final InputStream is = ctx.getResources().openRawResource(raw_id);
        byte buf[] = new byte[1024];
        int len;
        while ((len = is.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        out.close();
        is.close();
        // Change the permissions
        Runtime.getRuntime().exec("chmod " + mode + " " + abspath).waitFor();
    }

    public void installBinaries(Context ctx, boolean is_pie) {
        mFfmpegBin = installBinary(ctx, R.raw.ffmpeg, "ffmpeg", is_pie);
    }

    public String getBinaryPath() {
        return mFfmpegBin;
    }

    private void execFFMPEG(final List<String> cmd, ShellUtils.ShellCallback sc, File workingDirectory)
            throws IOException, InterruptedException {
        enablePermissions();
        execProcess(cmd, sc, workingDirectory);
    }

    private void enablePermissions() throws IOException, InterruptedException {
        // This runs before every command, so the binary is made executable again even if its mode
        // changed after install.
        Runtime.getRuntime().exec("chmod 700 " + mFfmpegBin).waitFor();
    }

    private void execFFMPEG(final List<String> cmd, ShellUtils.ShellCallback sc) throws Exception {
        // Runs in the binary's own directory, so relative paths in the command resolve there.
        execFFMPEG(cmd, sc, new File(mFfmpegBin).getParentFile());
    }

    private int execProcess(List<String> cmds, ShellUtils.ShellCallback sc, File workingDirectory)
            throws IOException, InterruptedException {

        ProcessBuilder pb = new ProcessBuilder(cmds);
        pb.directory(workingDirectory);

        StringBuffer cat = new StringBuffer();
        for (String tok : cmds) {
            cat.append(tok);
            cat.append(' ');
        }

        // The joined command line reaches shellOut before any output, so a callback that parses
        // lines also sees it.
        if (sc != null) {
            sc.shellOut(cat.toString());
        }

        final Process process = pb.start();

        if (sc != null) {
            sc.onStartProcess(process);
        }

        // any error message?
        StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR", sc);

        // any output?
        StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT", sc);

        // kick them off
        errorGobbler.start();
        // ffmpeg writes stream details to stderr, so the ERROR reader carries what InfoParser
        // needs. Both threads call the same callback at the same time.
        outputGobbler.start();

        // The reader threads are joined, so every shellOut call arrives before processComplete.
        int ret = process.waitFor();
        errorGobbler.join();
        outputGobbler.join();

        if (sc != null) {
            sc.processComplete(ret);
        }

        return ret;
    }


    /**
     * The whole string starts as a single program name with no argument splitting. sc must not be
     * null, because it is used without a check.
     */
    private int execProcess(String cmds, ShellUtils.ShellCallback sc, File workingDirectory)
            throws IOException, InterruptedException {

        ProcessBuilder pb = new ProcessBuilder(cmds);
        pb.directory(workingDirectory);

        final Process process = pb.start();

        // any error message?
        StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR", sc);

        // any output?
        StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT", sc);

        // kick them off
        errorGobbler.start();
        outputGobbler.start();

        int ret = process.waitFor();
        errorGobbler.join();
        outputGobbler.join();

        sc.processComplete(ret);
        return ret;
    }

    public void runFmpegCommand(Command command, ShellUtils.ShellCallback shellCallback) throws Exception {
        // A null or empty command is rejected with IOException before any process starts.
        if (command == null) {
            throw new IOException();
        }
        ArrayList<String> stringArrayList = command.getCommandList();
        if (stringArrayList == null || stringArrayList.isEmpty()) {
            throw new IOException();
        }
        // [-i, a.mp3, b.mp3] becomes [bin, -hide_banner, -y, -i, a.mp3, b.mp3]. The -y flag makes
        // ffmpeg overwrite an existing output without prompting.
        if (stringArrayList.get(0).equals(mFfmpegBin) == false) {
            stringArrayList.add(0, mFfmpegBin);
        }
        // This is inserted even if the caller already passed -hide_banner.
        stringArrayList.add(1, "-hide_banner");
        if (stringArrayList.contains("-y") == false) {
            stringArrayList.add(2, "-y");
        }
        execFFMPEG(stringArrayList, shellCallback);
    }

    /**
     * Check and obtain informations about medias.
     *
     * @param mediaItem ClipItem
     * @return ClipItem
     * @throws IOException          IOException
     * @throws InterruptedException InterruptedException
     */
    public ClipItem getInfo(ClipItem mediaItem) throws IOException, InterruptedException {
        ArrayList<String> cmds = new ArrayList<>();

        cmds.add(mFfmpegBin);
        cmds.add("-y");//overwrite without asking
        cmds.add("-i");
        cmds.add(new File(mediaItem.path).getCanonicalPath());
        // With an input and no output, ffmpeg prints the stream details and exits. The exit code
        // is ignored, and results come only from parsed lines. A null working directory means the
        // current process directory.
        // execFFMPEG joins the readers, so every line has reached mediaItem when it returns.
        execFFMPEG(cmds, new InfoParser(mediaItem), null);

        return mediaItem;

    }


    /**
     * Auxiliary class for the information obtained with the ffmpeg command.
     */
    private class InfoParser implements ShellUtils.ShellCallback {

        private ClipItem mMedia;
        private int retValue;

        public InfoParser(ClipItem ce) {
            mMedia = ce;
        }

        @Override
        public void shellOut(String shellLine) {
            if (shellLine.contains("Duration:")) {
                String dur = getDuration(shellLine);
                String format = "HH:mm:ss";
                String time = dur;
                if (dur != null) {
                    // A fractional part is hundredths of a second: "00:03:25.47" is read as
                    // "00:03:25.470" with HH:mm:ss.SSS, and "00:03:25" uses HH:mm:ss.
                    if (dur.lastIndexOf(".") != -1) {
                        format = "HH:mm:ss.SSS";
                        time = dur + "0";
                    }
                }
                mMedia.duration = dur;
                mMedia.durationInMilli = AppUtils.getTimeFromPattern(format, time);
            } else if (shellLine.contains(": Video:")) {  //sometimes instead of Stream can be located as FIRST word in line.
                String video = getVideoDetails(shellLine);

                if (video != null) {
                    // There are always four parts, in the order codec, size, bitrate, fps; a part
                    // that was not found holds the text "null".
                    String[] m = video.split(",");
                    mMedia.videoCodec = m[0];
                    mMedia.frameSize = m[1];
                    mMedia.videoBitrate = m[2];
                    mMedia.frameRate = m[3];
                }
            } else if (shellLine.contains(": Audio:")) { //sometimes instead of Stream can be located as FIRST word in line.
                String audio = getAudioDetails(shellLine);

                if (audio != null) {
                    // The order is codec, frequency, mode, bitrate, matching getAudioDetails.
                    String[] m = audio.split(",");
                    mMedia.audioCodec = m[0];
                    mMedia.audioFrequency = m[1];
                    mMedia.audioMode = m[2];
                    mMedia.audioBitrate = m[3];
                }
            }
            // This is checked on every line. "rotate : 90" collapses to "rotate:90" and yields
            // "90"; a tag without a colon yields no value.
            String rotatePattern = "(R|r)ota[a-z]{0,}([\\s|:]{0,})([-,+]{0,1})([0-9]{1,3})";
            Pattern pattern = Pattern.compile(rotatePattern, Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(shellLine);
            if (matcher.find()) {
                String rotateStr = matcher.group(0).replaceAll(" ", "").trim();
                String[] rotePart = rotateStr.split(":");
                if (rotePart.length >= 2) {
                    String degStr = rotePart[1].trim();
                    mMedia.rotate = degStr;
                }
            }

        }

        /**
         * Reading and parsing output of ```ffmpeg -i mediaItem.getPath()``` command.
         *
         * @param shellLine copy of output from std console.
         * @return 00:00:00 or 00:00:00.00.
         */
        private String getDuration(String shellLine) {
            String fStr = null;
            if (!TextUtils.isEmpty(shellLine) && shellLine.contains("Duration:")) {
                // "Duration: 00:03:25.47, start: 0" gives "00:03:25.47"; the fraction is optional
                // and has at most two digits.
                String pattern = "Duration:([\\s]{0,})([0-9]{1,2}):([0-9]{1,2}):([0-9]{1,2})[.]{0,1}([0-9]{0,2})";
                Pattern durationRegEx = Pattern.compile(pattern, Pattern.MULTILINE);
                String data = shellLine.trim();
                Matcher m = durationRegEx.matcher(data);
                if (m.find()) {
                    fStr = m.group(0).replace("Duration:", "").trim();
                }
            }
            return fStr;
        }


        /**
         * Reading and parsing output of ```ffmpeg -i mediaItem.getPath()``` command.
         *
         * @param shellLine copy of output from std console.
         * @return like XXX,XXX,XXX,XXX
         */
        private String getAudioDetails(String shellLine) {

            String fStr = null;
            if (TextUtils.isEmpty(shellLine)) {
                return fStr;
            }
            if (shellLine.contains("Audio:") && shellLine.length() >= 6) {
                String audioTag = "Audio:";
                String data = shellLine.trim();
                int pos = data.indexOf(audioTag);

                // "Audio: mp3, 44100 Hz, stereo, fltp, 128 kb/s" gives "mp3,44100 Hz,stereo,128
                // kb/s".
                data = data.substring(pos + audioTag.length()).trim();
                // Only the first word is kept, so "aac (LC)" becomes "aac".
                String codec = data.split(",")[0].trim().split(" ")[0].trim();
                String bitrate = null;
                String frequency = null;
                String mode = null;

                String patternInString = "([0-9]{1,})(([.]\\d{0,4}){0,})([\\s]{0,})(Hz|hz|HZ|hZ)";
                Pattern patternTmp = Pattern.compile(patternInString, Pattern.MULTILINE);
                Matcher m = patternTmp.matcher(data);
                if (m.find()) {
                    frequency = m.group(0).trim();
                }

                // Any layout that does not mention stereo, such as 5.1, is reported as mono.
                mode = "mono";
                if (data.toLowerCase().contains("stereo"))
                    mode = "stereo";

                m = Pattern.compile("([0-9]{1,})(([.]\\d{0,4}){0,})([\\s]{0,})(kb\\/s|KB\\/S)", Pattern.MULTILINE).matcher(data);
                if (m.find()) {
                    bitrate = m.group(0).toLowerCase().trim();
                }


                fStr = codec + "," + frequency + "," + mode + "," + bitrate;
            }
            return fStr;
        }


        /**
         * Reading and parsing output of ```ffmpeg -i mediaItem.getPath()``` command.
         *
         * @param shellLine copy of output from std console.
         * @return like XXX,XXX,XXX,XXX
         */
        private String getVideoDetails(String shellLine) {

            String fStr = null;
            if (TextUtils.isEmpty(shellLine)) {
                return fStr;
            }
            if (shellLine.contains("Video:") && shellLine.length() >= 6) {

                String videoTag = "Video:";
                String data = shellLine;
                int pos = data.indexOf(videoTag);

                data = data.substring(pos + videoTag.length()).trim();

                //codec
                String codec = data.split(",")[0].trim().split(" ")[0].trim();
                String size = null;
                String bitrate = null;
                String fps = null;

                //size
                String patternInString = "(\\b[^0]\\d+x[^0]\\d+\\b)";
                // Width and height must not start with 0, which skips hex tags like 0x1234. Each
                // side needs at least two characters, as in 1920x1080.
                Pattern patternTmp = Pattern.compile(patternInString, Pattern.MULTILINE);
                Matcher m = patternTmp.matcher(data);

                if (m.find()) {
                    size = m.group(0).trim();
                }

                //bitrate
                patternInString = "([0-9]{1,})(([.]\\d{0,4}){0,})([\\s]{0,})(kb\\/s|KB\\/S)";
                patternTmp = Pattern.compile(patternInString, Pattern.MULTILINE);
                m = patternTmp.matcher(data);
                if (m.find()) {
                    bitrate = m.group(0).toLowerCase().trim();
                }

                //frame rate
                patternInString = "([0-9]{1,})(([.]\\d{0,4}){0,})([\\s]{0,})(fps|FPS)";
                patternTmp = Pattern.compile(patternInString, Pattern.MULTILINE);
                m = patternTmp.matcher(data);
                if (m.find()) {
                    fps = m.group(0).toLowerCase().trim();
                }


                // "h264 (High), yuv420p, 1920x1080, 2500 kb/s, 29.97 fps" gives
                // "h264,1920x1080,2500 kb/s,29.97 fps".
                fStr = codec + "," +
                        size + "," +
                        bitrate + "," +
                        fps;
            }


            return fStr;
        }

        @Override
        public void processComplete(int exitValue) {
            retValue = exitValue;
        }

        @Override
        public void onStartProcess(Process process) {

        }

    }

    /**
     * Reads a process stream line by line and forwards each line to the callback.
     */
    private class StreamGobbler extends Thread {
        InputStream is;
        String type;
        ShellUtils.ShellCallback callback;

        StreamGobbler(InputStream is, String type, ShellUtils.ShellCallback sc) {
            this.is = is;
            this.type = type;
            this.callback = sc;
        }

        public void run() {
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line = null;
            // The end of the stream or a broken stream ends the thread.
            try {
                // Lines are drained even with a null callback, since a full pipe would stall
                // ffmpeg and waitFor would not return.
                while ((line = br.readLine()) != null) {
                    if (callback != null) {
                        callback.shellOut(line);

                    }
                }
            } catch (IOException ioe) {
            }
        }


    }
}
