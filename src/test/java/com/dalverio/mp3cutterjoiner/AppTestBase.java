package com.dalverio.mp3cutterjoiner;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dalverio.mp3cutterjoiner.merger.ConvertService;
import com.dalverio.mp3cutterjoiner.merger.ConverterActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import devicehost.Device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device as the app finds it after a user allowed storage, with audio made by ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUpDevice() throws Exception {
        Device.setUp();
        Device.grantStorage(RuntimeEnvironment.getApplication());
    }

    /**
     * A stereo sine of the given length, copied into the device's Music folder and scanned.
     */
    protected File audio(String name, double seconds, int frequency) throws Exception {
        File file = new File(tmp.getRoot(), name);
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=" + frequency + ":duration=" + seconds, "-ac", "2",
                "-metadata", "title=" + name.substring(0, name.lastIndexOf('.')), file.getPath());
        return Device.copyToMusic(file);
    }

    protected static void ffmpeg(String... args) throws Exception {
        String[] command = new String[args.length + 4];
        command[0] = "ffmpeg";
        command[1] = "-v";
        command[2] = "error";
        command[3] = "-y";
        System.arraycopy(args, 0, command, 4, args.length);
        assertTrue(new ProcessBuilder(command).inheritIO().start().waitFor() == 0);
    }

    /**
     * A file of silence, for telling the parts of a joined file apart.
     */
    protected File silence(String name, double seconds) throws Exception {
        File file = new File(tmp.getRoot(), name);
        ffmpeg("-f", "lavfi", "-i", "anullsrc=r=44100:cl=stereo", "-t", String.valueOf(seconds), file.getPath());
        return Device.copyToMusic(file);
    }

    /**
     * ffmpeg's mean volume in dB of a stretch of the file.
     */
    protected static double meanVolume(File file, double from, double length) throws Exception {
        Process process = new ProcessBuilder("ffmpeg", "-ss", String.valueOf(from), "-t", String.valueOf(length),
                "-i", file.getPath(), "-af", "volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("mean_volume: (-?[\\d.]+) dB").matcher(output);
        assertTrue(output, matcher.find());
        return Double.parseDouble(matcher.group(1));
    }

    protected static String codec(File file) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name",
                "-of", "csv=p=0", file.getPath()).start();
        String output = new String(process.getInputStream().readAllBytes()).trim();
        process.waitFor();
        return output;
    }

    protected static double duration(File file) throws Exception {
        return Double.parseDouble(Device.probe(file).get("duration"));
    }

    /**
     * Runs the main looper until the condition holds, for work that ffmpeg does on other threads.
     */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static <T extends DialogFragment> T dialog(Activity activity, String tag) {
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getFragmentManager().findFragmentByTag(tag);
        return fragment;
    }

    /**
     * The first view of the type in the tree, depth first.
     */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * What an app that is handed the URI reads from it.
     */
    protected static byte[] read(Uri uri) throws IOException {
        try (InputStream content = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return content.readAllBytes();
        }
    }

    protected static File external(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * Follows a tool into the converter screen it started and the service that screen started,
     * and waits for the job's end. Returns the converter screen.
     */
    protected static ActivityController<ConverterActivity> convert(Activity tool) throws Exception {
        Intent started = shadowOf(tool).getNextStartedActivityForResult().intent;
        ActivityController<ConverterActivity> converter = Robolectric.buildActivity(ConverterActivity.class, started).setup();
        Intent service = shadowOf(converter.get()).getNextStartedService();
        Robolectric.buildService(ConvertService.class, service).create().startCommand(0, 1);
        await(() -> converter.get().findViewById(R.id.cancel).getVisibility() == View.GONE);
        return converter;
    }
}
