package com.dalverio.mp3cutterjoiner.ffmpeg;

public class ShellUtils {

    /**
     * Receives a running ffmpeg process, each line it prints and its exit code.
     */
    public interface ShellCallback {
        void shellOut(String shellLine);

        void processComplete(int exitValue);

        void onStartProcess(Process process);
    }
}
