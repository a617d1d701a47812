/*
 * Runs conversions through ConverterActivity and ConvertService under Robolectric and checks the
 * screen, the notification and the activity result when a command succeeds, fails or is canceled.
 * start builds the activity from getStartIntent, takes the service intent it sends and starts
 * ConvertService by hand, because Robolectric only records started services. A callback registered
 * on ConvertService records each progress value together with the service's foreground
 * notification ticker at that moment, and the registration is removed after every test. Two
 * further tests check FMCUtils.getFileInfo on an mp3 and the read-failure dialog of
 * AmplifierActivity on a file without audio.
 */
package com.dalverio.mp3cutterjoiner.merger;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalverio.mp3cutterjoiner.AppTestBase;
import com.dalverio.mp3cutterjoiner.MainActivity;
import com.dalverio.mp3cutterjoiner.R;
import com.dalverio.mp3cutterjoiner.amplier.AmplifierActivity;
import com.dalverio.mp3cutterjoiner.ffmpeg.ClipItem;
import com.dalverio.mp3cutterjoiner.ffmpeg.Command;
import com.dalverio.mp3cutterjoiner.utils.FMCUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConverterActivityTest extends AppTestBase {

    /**
     * Written from the service callback and read by the test's waits, so the lists must allow
     * concurrent writes and reads.
     */
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    private final List<String> progressTickers = new CopyOnWriteArrayList<>();
    /**
     * Only onProgressChanged records anything; the other callbacks are ignored, and ends are
     * detected on the screen instead.
     */
    private final ConvertService.Callback progressRecorder = new ConvertService.Callback() {
        @Override
        public void onProcessStart(String title) {
        }

        @Override
        public void onProgressChanged(String currentTime, int value, long duration) {
            progress.add(value);
            // Records what the foreground notification showed when listeners heard of progress,
            // which proves the notification was updated first.
            progressTickers.add(String.valueOf(shadowOf(service.get()).getLastForegroundNotification().tickerText));
        }

        @Override
        public void onSuccess(String outPath) {
        }

        @Override
        public void onFailed(ConvertService.Status result) {
        }
    };

    private ActivityController<ConverterActivity> screen;
    /**
     * Volatile because the progress callback reads it, possibly off the test thread, after start
     * has assigned it.
     */
    private volatile ServiceController<ConvertService> service;

    @After
    public void unregister() {
        // Registration goes through a static ConvertService method, so without this the recorder
        // would keep receiving progress in later tests.
        ConvertService.unRegister(progressRecorder);
    }

    private void start(Command command, File out, long durationMs) {
        // Registered before the service starts so the first progress value is not missed.
        ConvertService.register(progressRecorder);
        Intent intent = ConverterActivity.getStartIntent(RuntimeEnvironment.getApplication(), MainActivity.class,
                command, out.getPath(), durationMs, "Converting", R.drawable.ic_notification, "unit");
        screen = Robolectric.buildActivity(ConverterActivity.class, intent).setup();
        // The activity's setup sent this service intent; running it here drives the real
        // conversion.
        Intent serviceIntent = shadowOf(screen.get()).getNextStartedService();
        service = Robolectric.buildService(ConvertService.class, serviceIntent);
        // The start ID is 1; the cancel test later delivers its stop intent as start 2.
        service.create().startCommand(0, 1);
    }

    private void awaitEnd() throws InterruptedException {
        // The cancel button hides when the process ends, whether it succeeded, failed or was
        // canceled, so this one wait serves all outcomes.
        await(() -> screen.get().findViewById(R.id.cancel).getVisibility() == View.GONE);
    }

    private String screenTitle() {
        return ((TextView) screen.get().findViewById(R.id.process_title)).getText().toString();
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under ID 1 through the notification manager's shadow.
        return shadowOf(manager).getNotification(1);
    }

    private CharSequence lastNotificationTicker() {
        return notification().tickerText;
    }

    @Test
    public void aCommandRunsThroughFfmpegAndTheSavedFilePlays() throws Exception {
        File in = audio("in.mp3", 3, 440);
        File out = external("Mp3Cutter/out.mp3");
        // ffmpeg does not create missing folders for its output, so the folder is made first.
        out.getParentFile().mkdirs();
        // -y overwrites without asking; the input is encoded with libmp3lame to the output path,
        // with 3000 ms given as the expected duration for progress.
        start(new Command.Builder().addOption("-y").addCommand("-i", in.getPath())
                .addCommand("-acodec", "libmp3lame").addValue(out.getPath()).build(), out, 3000);
        assertEquals("Converting", screenTitle());

        awaitEnd();
        assertEquals(3.0, duration(out), 0.1);
        // Progress went to the listeners and, before them, to the notification.
        assertFalse(progress.isEmpty());
        // The first progress ticker is the title passed to getStartIntent.
        assertEquals("Converting", progressTickers.get(0));
        assertEquals(100, ((ProgressBar) screen.get().findViewById(R.id.progress_bar)).getProgress());
        assertEquals("Process completed", screenTitle());
        assertEquals("Completed", lastNotificationTicker());
        // The end notification opens the saved file in a player.
        Intent play = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("audio/*", play.getType());
        // Reading the play URI returns the whole saved file, byte for byte in length.
        assertEquals(out.length(), read(play.getData()).length);
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        assertEquals(Uri.fromFile(out), shadowOf(screen.get()).getResultIntent().getData());
    }

    @Test
    public void aFailingCommandDeletesTheOutputAndShowsFailure() throws Exception {
        File in = tmp.newFile("notes.mp3");
        Files.write(in.toPath(), "not audio".getBytes());
        File out = external("Mp3Cutter/broken.mp3");
        out.getParentFile().mkdirs();
        // Pre-existing output content shows that a failed run removes the file rather than leaving
        // a partial one.
        Files.write(out.toPath(), "partial".getBytes());
        start(new Command.Builder().addOption("-y").addCommand("-i", in.getPath()).addValue(out.getPath()).build(), out, 1000);
        awaitEnd();
        // Lets posted main-thread work run before the file and state checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(out.exists());
        assertFalse(ConvertService.isRunning());
        assertEquals("Process failed", screenTitle());
        assertEquals("Failed", lastNotificationTicker());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
    }

    @Test
    public void cancelStopsTheProcessAndDeletesTheOutput() throws Exception {
        File out = external("Mp3Cutter/long.mp3");
        out.getParentFile().mkdirs();
        // -re reads input at its native rate, so the 60 s lavfi sine takes about a minute of real
        // time, leaving room to cancel mid-run.
        start(new Command.Builder().addOption("-y").addOption("-re").addCommand("-f", "lavfi")
                .addCommand("-i", "sine=duration=60").addCommand("-acodec", "libmp3lame")
                .addValue(out.getPath()).build(), out, 60000);
        // Waiting for the first progress value ensures ffmpeg is running before the cancel.
        await(() -> !progress.isEmpty());

        screen.get().findViewById(R.id.cancel).performClick();
        // The cancel click sends a stop intent to the service, which Robolectric only records, so
        // the test delivers it by hand.
        Intent stop = shadowOf(screen.get()).getNextStartedService();
        service.withIntent(stop).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ConvertService.isRunning());
        assertEquals("Process canceled", screenTitle());
        assertEquals("Canceled", lastNotificationTicker());
        // Leaves time for the stopped run to finish removing its output before the file is
        // checked.
        Thread.sleep(500);
        assertFalse(out.exists());
    }

    @Test
    public void probingAnMp3FillsCodecDurationAndBitrate() throws Exception {
        File in = audio("probe.mp3", 2, 440);
        // A bare Activity is enough context for the probe.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An array holds the result because the anonymous listener cannot assign a local variable.
        ClipItem[] found = new ClipItem[1];
        FMCUtils.getFileInfo(activity, in.getPath(), new FMCUtils.FileInfoListener() {
            @Override
            public void onError() {
            }

            @Override
            public void onFinished(ClipItem clip) {
                found[0] = clip;
            }
        });
        await(() -> found[0] != null);
        assertEquals("mp3", found[0].audioCodec);
        // ffmpeg prints hundredths of a second: 2.03 s is 2030 ms.
        assertEquals(duration(in) * 1000, found[0].durationInMilli, 10);
        assertTrue(found[0].audioBitrate.endsWith("kb/s"));
    }

    @Test
    public void aFileWithoutAudioMakesTheToolShowReadFileFailedAndClose() throws Exception {
        File in = tmp.newFile("text.mp3");
        Files.write(in.toPath(), "not audio".getBytes());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AmplifierActivity.class)
                .setData(Uri.parse(in.getPath()));
        AmplifierActivity tool = Robolectric.buildActivity(AmplifierActivity.class, intent).setup().get();
        // The read-failure dialog appears after the file has been probed, so the test waits for
        // it.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Read file failed", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Pressing the positive button must close the tool; idling lets the finish run.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tool.isFinishing());
    }
}
