/*
 * Runs FFmpeg work through FmpegMgr. execCommand runs a Command on the calling thread. getFileInfo
 * probes a media file on a new thread while a non-cancelable progress dialog is shown. Results
 * come back on the main thread through a Handler on the main looper: FileInfoListener.onFinished
 * gets the filled ClipItem, or onError is called when the probe throws.
 */
package com.dalverio.mp3cutterjoiner.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dalverio.mp3cutterjoiner.R;
import com.dalverio.mp3cutterjoiner.ffmpeg.ClipItem;
import com.dalverio.mp3cutterjoiner.ffmpeg.Command;
import com.dalverio.mp3cutterjoiner.ffmpeg.FmpegMgr;
import com.dalverio.mp3cutterjoiner.ffmpeg.ShellUtils;

public class FMCUtils {

    /**
     * Throws for a null context. setThreadPriority acts on the calling thread and stays in effect
     * after this returns. Any exception from FmpegMgr becomes callback.processComplete(1), so a
     * caller with a callback still hears of the failure.
     */
    public static void execCommand(Context context, @NonNull Command command, @Nullable ShellUtils.ShellCallback
            callback) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
            FmpegMgr.getInstance(context).runFmpegCommand(command, callback);
        } catch (Exception exception) {
            if (callback != null) {
                callback.processComplete(1);
            }
        }
    }

    public static void getFileInfo(final Activity activity, final String path, final FileInfoListener fileInfoListener) {
        if (activity == null) {
            throw new IllegalArgumentException("activity should not be null");
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        final ProgressDialog pDialog = new ProgressDialog(activity);
        final ClipItem clip = new ClipItem(path);
        pDialog.setMessage(activity.getString(R.string.fmc_getting_file_info));
        // Not cancelable, so the user cannot dismiss it before the probe ends.
        pDialog.setCancelable(false);
        pDialog.setTitle(null);

        // Not shown for a finishing activity, where showing a dialog can fail.
        if (!activity.isFinishing() && !pDialog.isShowing()) {
            pDialog.show();
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FmpegMgr.getInstance(activity).getInfo(clip);
                    // Listener calls are posted to the main thread so listeners can update views
                    // directly.
                    handler.post(new FinishedNotifier());
                    pDialog.dismiss();
                } catch (Exception e) {
                    try {
                        handler.post(new ErrorNotifier());
                    } finally {
                        pDialog.dismiss();
                    }
                }
            }

            // Runs after getInfo has filled clip. A null listener is allowed and simply not
            // called.
            class FinishedNotifier implements Runnable {
                @Override
                public void run() {
                    if (fileInfoListener != null) {
                        fileInfoListener.onFinished(clip);
                    }
                }
            }

            class ErrorNotifier implements Runnable {
                @Override
                public void run() {
                    if (fileInfoListener != null) {
                        fileInfoListener.onError();
                    }
                }
            }
        }).start();
    }

    public interface FileInfoListener {
        void onError();

        void onFinished(ClipItem clip);
    }
}
