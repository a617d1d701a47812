package com.dalverio.mp3cutterjoiner.merger;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.dalverio.mp3cutterjoiner.R;
import com.dalverio.mp3cutterjoiner.ffmpeg.Command;
import com.dalverio.mp3cutterjoiner.ffmpeg.FmpegMgr;
import com.dalverio.mp3cutterjoiner.ffmpeg.ShellUtils;
import com.dalverio.mp3cutterjoiner.utils.AppUtils;
import com.dalverio.mp3cutterjoiner.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConvertService extends Service {
    private static final String CONVERT_ACTION = "com.clogica.fmpegmediaconverter.START";
    private static final String STOP_ACTION = "com.clogica.fmpegmediaconverter.STOP";
    private static final int NOTIFICATION_ID = 1;
    /**
     * The listener list and the flags below are static, so they are shared by every instance and
     * can be read without binding.
     */
    private static List<Callback> sListeners = new CopyOnWriteArrayList<Callback>();
    /**
     * True while idle, so isRunning() reports false before any job has been started.
     */
    private static boolean sProcessFinished = true;
    private static Intent sStartIntent;
    private final IBinder mBinder = new LocalBinder();
    /**
     * NotificationManager for handling notifications
     */
    private NotificationManager mNotificationManager;
    /**
     * NotificationBuilder for generate notificaton
     */
    private NotificationCompat.Builder mNotifBuilder;
    /**
     * RemmoteVies for creating different custom layout, depending on notification state.
     */
    private RemoteViews mNotifRemView;
    /**
     * Whether the service is currently running in the foreground
     */
    private boolean mInForeground;
    /**
     * Command for Fmpeg executing
     */
    private Command mCommand;
    /**
     * FmpegMgr object that performs execution and terminating of Fmpeg commands
     */
    private FmpegMgr mFmpegMgr;
    /**
     * Thread for executing commands
     */
    private Thread mConvertThread;
    private String mOutPath;
    private long mOutDuration;
    Runnable mConvertRunnable = new ConvertRunnable();
    /**
     * Activity that is opened from the notification shown when the process ends
     */
    private Class<?> mParentClass;
    private Process mProcess;
    private String mProcessTitle;
    private int mNotifIconId;
    private final Object mLockObj = new Object();
    private boolean mCancelled;

    private ShellUtils.ShellCallback mShellCallback = new ShellCallbackImpl();
    /**
     * Starts empty so the first parsed time always counts as a change.
     */
    private String mCurrentFormattedProgress = "";

    public ConvertService() {
    }

    public static boolean isRunning() {
        return !sProcessFinished;
    }

    public static Intent getStartIntent(Context context, Bundle args) {
        Intent intent = new Intent(context, ConvertService.class);
        intent.setAction(CONVERT_ACTION);
        if (args != null) {
            intent.putExtras(args);
        }
        return intent;
    }

    public static Intent getStopIntent(Context context) {
        Intent intent = new Intent(context, ConvertService.class);
        intent.setAction(STOP_ACTION);
        return intent;
    }

    public static Intent getIntent() {
        return sStartIntent;
    }

    /**
     * Only Callback instances are added, and never the same object twice (compared by identity).
     */
    public static void register(Object o) {
        if (o instanceof ConvertService.Callback && !isRegistered(o)) {
            sListeners.add((Callback) o);
        }
    }

    public static void unRegister(Object o) {
        Iterator<Callback> i = sListeners.iterator();
        while (i.hasNext()) {
            if (i.next() == o) {
                sListeners.remove(o);
            }
        }
    }

    public static boolean isRegistered(Object o) {
        for (Callback l : sListeners) {
            if (l == o) {
                return true;
            }
        }
        return false;
    }

    private void opFinished(boolean error) {
        // cancel() sets mCancelled first and has already deleted the output, posted the CANCEL
        // notification and told listeners, so the processComplete that follows destroy() must do
        // nothing here.
        if (mCancelled) {
            return;
        }
        if (error) {
            // The process is destroyed before waitFor so that a failure reported while the process
            // is still running does not block this thread until it exits on its own.
            if (mProcess != null) {
                mProcess.destroy();
            }
        }
        if (mProcess != null) {
            try {
                mProcess.waitFor();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        sProcessFinished = true;
        if (error) {
            showNotification(Status.FAIL, -1);
            // A failed run deletes the partial output. The media scan below runs in both cases.
            FileUtils.deleteFile(mOutPath);
        } else {
            showNotification(Status.SUCCESS, -1);
        }
        AppUtils.notifySystem(this, mOutPath);
        // This loop runs on whichever thread reports completion, such as the convert thread after
        // an exception, so listeners must not assume the main thread.
        for (Callback l : sListeners) {
            if (l != null) {
                if (error) {
                    l.onFailed(Status.FAIL);
                } else {
                    l.onSuccess(mOutPath);
                }
            }
        }
    }

    private void startConvert() {
        synchronized (mLockObj) {
            checkExistingOutDir();
            // Marked running before the thread starts, so a job that ends at once is not marked
            // running again after it has finished.
            sProcessFinished = false;
            mCancelled = false;
            mConvertThread = new Thread(mConvertRunnable);
            mConvertThread.start();
            // Wait until the process has started (or failed to start)
            try {
                // The worker's notifyAll runs inside a block synchronized on mLockObj, so it
                // cannot run until this wait releases the lock and no wake-up is missed. The wait
                // ends once ShellCallbackImpl.onStartProcess has stored the process or
                // ConvertRunnable has failed to obtain FmpegMgr.
                mLockObj.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mNotificationManager == null) {
            mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (intent != null) {
            handleCommand(intent);
        }
        // The service is not restarted after being killed, and a null intent is ignored.
        return START_NOT_STICKY;
    }

    private void handleCommand(Intent intent) {
        String action = intent.getAction();
        if (CONVERT_ACTION.equals(action)) {
            // A start request that arrives while a job is running is ignored.
            if (sProcessFinished) {
                // The command is read from a nested Bundle stored under "bundle", so the args
                // passed to getStartIntent must contain that Bundle. The other values are read as
                // top-level extras.
                Bundle bundle = intent.getBundleExtra("bundle");
                mCommand = (Command) bundle.getParcelable("ARG_COMMAND");
                if (mCommand == null) {
                    throw new IllegalArgumentException("command should not be null");
                }
                mOutPath = intent.getStringExtra("ARG_OUT_PATH");
                // Defaults to 1 when absent, which keeps the progress division finite.
                mOutDuration = intent.getLongExtra("ARG_OUT_DURATION", 1L);
                mParentClass = (Class<?>) intent.getSerializableExtra("ARG_PARENT_CLASS");
                mProcessTitle = intent.getStringExtra("ARG_PROCESS_TITLE");
                mNotifIconId = intent.getIntExtra("ARG_NOTIF_ICON_ID", 0);
                if (TextUtils.isEmpty(mProcessTitle)) {
                    mProcessTitle = getString(R.string.fmc_notif_ticker_processing);
                }
                sStartIntent = intent;
                // Listeners hear onProcessStart before the worker thread is created.
                for (Callback l : sListeners) {
                    if (l != null) {
                        l.onProcessStart(mProcessTitle);
                    }
                }

                startConvert();
            }
        } else if (STOP_ACTION.equals(action)) {
            cancel();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Notifications are cleared only when no job is running, so the foreground progress
        // notification survives removal of the task.
        if (sProcessFinished) {
            if (mNotificationManager != null) {
                mNotificationManager.cancelAll();
            }
        }
    }

    private void sendProgress(String line) {
        Log.e("@@@", line);
        synchronized (this) {
            if (line == null) {
                return;
            }
            CharSequence charSequence = line.toLowerCase().trim();
            // Only status lines beginning with "frame=" or "size=" (after lowercasing) carry a
            // time, and every other output line is ignored.
            if (!charSequence.toString().startsWith("frame=") && !charSequence.toString().startsWith("size=")) {
                return;
            }
            // The lookbehind keeps only what follows "time=", e.g. "frame= 100 size= 512kB
            // time=00:01:30.50 bitrate=..." gives "00:01:30.50".
            Pattern pattern = Pattern.compile("(?<=time=)[ ]*[\\d:.]*");
            Matcher matcher = pattern.matcher(charSequence);
            if (!matcher.find()) {
                return;
            }
            String strAtDuration = matcher.group().trim();
            // ffmpeg gives hundredths of a second, read as thousandths with a trailing 0.
            double currentTime = AppUtils.getTimeFromPattern("HH:mm:ss.SSS", strAtDuration + "0");
            if (currentTime < 0) {
                return;
            }
            // A zero duration gives Infinity, which is clamped to 100 below, or NaN, which fails
            // the progress >= 0 test and is dropped. For example, a current time of 30 against a
            // duration of 120 gives 25.
            double progress = currentTime / (double) mOutDuration * 100.0;
            if (progress > 100.0) {
                strAtDuration = AppUtils.formatTime("HH:mm:ss.SS", mOutDuration);
                progress = 100.0;
            }
            // Listeners and the notification are updated only when the time string changes, so
            // repeated lines with the same time do not repost.
            if (progress >= 0 && !strAtDuration.equalsIgnoreCase(mCurrentFormattedProgress)) {
                mCurrentFormattedProgress = strAtDuration;
                int progressInt = (int) progress;
                showNotification(Status.PROCESSING, progressInt);
                for (Callback l : sListeners) {
                    if (l != null) {
                        l.onProgressChanged(strAtDuration, progressInt, mOutDuration);
                    }
                }
            }
        }
    }

    /**
     * Listeners receive onFailed(CANCEL) even when no job is running.
     */
    private void cancel() {
        mCancelled = true;
        if (!sProcessFinished) {
            if (mConvertThread != null && mConvertThread.isAlive()) {
                mConvertThread.interrupt();
            }
            if (mProcess != null) {
                mProcess.destroy();
            }
            mConvertThread = null;
            mProcess = null;
            FileUtils.deleteFile(mOutPath);
            AppUtils.notifySystem(this, mOutPath);
            showNotification(Status.CANCEL, -1);
            sProcessFinished = true;
        }
        for (Callback l : sListeners) {
            if (l != null) {
                l.onFailed(Status.CANCEL);
            }
        }
    }

    /**
     * The part after the last '/' is dropped, so "/sdcard/out/a.mp3" is checked as "/sdcard/out".
     * A path with no '/' is checked whole. mOutPath must not be null.
     */
    private void checkExistingOutDir() {
        String checkingDir = mOutPath;
        int index = checkingDir.lastIndexOf("/");
        if (index != -1) {
            checkingDir = checkingDir.substring(0, index);
        }
        if (!TextUtils.isEmpty(checkingDir)) {
            new File(checkingDir).exists();
        }
    }

    /**
     * Shows notification with some information like progress bar, etc. Also this should control in
     * which state service is currently located, so intent for Notification could be handled
     * properly in notification manager. Notification data is set in notification builder, and it
     * is sent to notification manager. <p/> There are three notifications that this service could
     * display: - During executing command - After command has been successfully finished execution
     * - After command has failed execution and we have stopped service.
     *
     * @param status   Status that notification should display.
     * @param progress Progress from 0 to 100
     */
    private void showNotification(Status status, int progress) {
        synchronized (this) {
            if (mNotifRemView == null) {
                mNotifRemView =
                        new RemoteViews(getPackageName(), R.layout.fmc_notification_progress);
            }

            // Any end state leaves the foreground and removes the progress notification, then
            // posts the end notification under the same ID.
            if (status != Status.PROCESSING) {
                stopForeground(true);
                mInForeground = false;
                showEndNotification(status);
            } else if (!sProcessFinished) {
                showProgressNotification(progress);
            }
        }
    }

    public void showEndNotification(Status status) {
        try {
            mNotifBuilder =
                    new NotificationCompat.Builder(this).setContent(mNotifRemView)
                                                        .setSmallIcon(mNotifIconId);

            Intent resultIntent = new Intent(this, mParentClass);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(mParentClass);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent parentPendingIntent =
                    stackBuilder.getPendingIntent(0, Integer.MIN_VALUE);
            PendingIntent playPendingIntent =
                    PendingIntent.getActivity(this, 0, AppUtils.getPlayIntent(this, mOutPath),
                            PendingIntent.FLAG_ONE_SHOT);
            mNotifRemView.setViewVisibility(R.id.progress_content, View.INVISIBLE);
            mNotifRemView.setViewVisibility(R.id.finishing_content, View.VISIBLE);

            switch (status) {
                case SUCCESS:
                    mNotifBuilder.setTicker(getString(R.string.fmc_notif_ticker_completed));
                    mNotifRemView.setTextViewText(R.id.title,
                            getString(R.string.fmc_convert_process_completed));
                    mNotifRemView.setTextViewText(R.id.summary,
                            getString(R.string.fmc_notif_summary_click_to_play));

                    mNotifBuilder.setContentIntent(playPendingIntent);
                    break;

                case FAIL:
                    mNotifBuilder.setTicker(getString(R.string.fmc_notif_ticker_failed));
                    mNotifRemView.setTextViewText(R.id.title,
                            getString(R.string.fmc_notif_title_failed));
                    mNotifRemView.setTextViewText(R.id.summary,
                            getString(R.string.fmc_notif_summary_click_here));
                    mNotifBuilder.setContentIntent(parentPendingIntent);
                    break;
                case CANCEL:
                    mNotifBuilder.setTicker(getString(R.string.fmc_notif_ticker_canceled));
                    mNotifRemView.setTextViewText(R.id.title,
                            getString(R.string.fmc_notif_title_canceled));
                    mNotifRemView.setTextViewText(R.id.summary,
                            getString(R.string.fmc_notif_summary_click_here));
                    mNotifBuilder.setContentIntent(parentPendingIntent);
                    break;
            }
            mNotifBuilder.setAutoCancel(true);
            mNotificationManager.notify(NOTIFICATION_ID, mNotifBuilder.build());
        } catch (Throwable e) {
        }
    }

    /**
     * Show notification with progress
     */
    public void showProgressNotification(int progress) {
        // The builder and click target are built only when entering the foreground. Later calls
        // just update the RemoteViews and call startForeground again with the same ID to repost
        // it.
        if (!mInForeground) {
            mNotifBuilder =
                    new NotificationCompat.Builder(this).setContent(mNotifRemView)
                                                        .setSmallIcon(mNotifIconId);
            Intent resultIntent = new Intent(this, ConverterActivity.class);
            resultIntent.putExtra("fromNotification", true);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(ConverterActivity.class);
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(1, Integer.MIN_VALUE);
            mNotifRemView.setViewVisibility(R.id.progress_content, View.VISIBLE);
            mNotifRemView.setViewVisibility(R.id.finishing_content, View.INVISIBLE);
            mNotifBuilder.setContentIntent(resultPendingIntent);
            mNotifBuilder.setTicker(mProcessTitle);
        }

        mNotifRemView.setTextViewText(R.id.tv_convert_current, progress + "%");
        mNotifRemView.setProgressBar(R.id.progress_bar, 100, progress, false);
        mNotifRemView.setTextViewText(R.id.tv_convert_total, 100 + "%");
        mNotifRemView.setTextViewText(R.id.process_title, mProcessTitle);

        mInForeground = true;
        startForeground(NOTIFICATION_ID, mNotifBuilder.build());
    }

    /**
     * Type of results that this service should return. This results will be passed to callback
     * objects. Use SUCCESS for successfully excuted command. Use FAIL for failed execution of the
     * command. Use PROCESSING for constant result passing while processing. Use CANCEL if the
     * command had been interrupted.
     */
    public enum Status {
        SUCCESS, FAIL, CANCEL, PROCESSING
    }

    /**
     * Inteface that is used as callback for returning results.
     */
    public interface Callback {
        void onProcessStart(String title);

        void onProgressChanged(String currentTime, int progress, long duration);

        /**
         * Called if execution was successfull
         */
        void onSuccess(String outPath);

        /**
         * Called if command fails
         */
        void onFailed(Status result);

    }

    /**
     * LocalBinder that is used for getting instance of this Service. Because we know that
     * this service is considered local, we could realize this service
     */
    public class LocalBinder extends Binder {
        /**
         * Return reference to this ConvertService for manipulation
         */
        public ConvertService getServiceInstance() {
            return ConvertService.this;
        }
    }


    /**
     * Runnable that executes the Fmpeg command on its own thread.
     */
    class ConvertRunnable implements Runnable {
        @Override
        public void run() {
            if (mFmpegMgr == null) {
                try {
                    mFmpegMgr = FmpegMgr.getInstance(ConvertService.this);
                } catch (IOException e) {
                    // The waiter in startConvert is woken before reporting failure. Without this
                    // it would block forever, since no process will ever start.
                    try {
                        synchronized (mLockObj) {
                            mLockObj.notifyAll();
                            opFinished(true);
                            return;
                        }
                    } catch (IllegalMonitorStateException e1) {
                    }
                }
            }
            try {
                mFmpegMgr.runFmpegCommand(mCommand, mShellCallback);
            } catch (Exception e) {
                // Any exception from running the command is reported as a failure, including the
                // missing FmpegMgr case when the lock block above throws. The waiter in
                // startConvert is woken too, since the process may never have started.
                synchronized (mLockObj) {
                    mLockObj.notifyAll();
                }
                opFinished(true);
            }
        }
    }

    class ShellCallbackImpl implements ShellUtils.ShellCallback {
        @Override
        public void onStartProcess(Process process) {
            // The process is stored before waking startConvert so that cancel() and opFinished can
            // destroy or await it.
            mProcess = process;
            try {
                synchronized (mLockObj) {
                    mLockObj.notifyAll();
                }
            } catch (IllegalMonitorStateException e) {
            }
        }

        @Override
        public void shellOut(String msg) {
            sendProgress(msg);
        }

        @Override
        public void processComplete(int exitValue) {
            opFinished(exitValue != 0);
        }
    }
}
