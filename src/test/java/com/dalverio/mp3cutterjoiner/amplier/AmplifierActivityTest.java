/*
 * Robolectric tests for the amplifier screen. Each test starts AmplifierActivity with an
 * ACTION_EDIT intent that carries an audio file's path, then presses the gain buttons or drags the
 * dial. It checks the percentage shown, which button is lit, the play icon, and the loudness and
 * length of the audio written out. The helpers value, backgroundOf and imageOf read the shared
 * amplifier field, so open has to run before them. The dial test also measures the preview file
 * kept in the app's private storage.
 */
package com.dalverio.mp3cutterjoiner.amplier;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalverio.mp3cutterjoiner.AppTestBase;
import com.dalverio.mp3cutterjoiner.R;
import com.dalverio.mp3cutterjoiner.dialog.ExportFileDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AmplifierActivityTest extends AppTestBase {

    private AmplifierActivity amplifier;
    private File input;
    /**
     * The preview file inside the app's private "bin" directory; the dial test checks its length
     * and its loudness once the preview has started playing.
     */
    private final File preview = new File(RuntimeEnvironment.getApplication().getDir("bin", Context.MODE_PRIVATE),
            "PrevTemp.mp3");

    /**
     * Makes an input file of the given length and keeps it in input, so later loudness checks can
     * compare against it, and keeps the started activity in amplifier.
     */
    private void open(double seconds) throws Exception {
        input = audio("loud.mp3", seconds, 440);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AmplifierActivity.class)
                .setAction(Intent.ACTION_EDIT).setData(Uri.parse(input.getPath()));
        amplifier = Robolectric.buildActivity(AmplifierActivity.class, intent).setup().get();
        // The file's probe ends with its progress dialog.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private String value() {
        return ((TextView) amplifier.findViewById(R.id.tv_value)).getText().toString();
    }

    /**
     * Robolectric's shadow reports which resource a drawable was created from, so tests can
     * compare a background with R.drawable ids instead of with drawable objects.
     */
    private int backgroundOf(int id) {
        return shadowOf(amplifier.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private int imageOf(int id) {
        return shadowOf(((ImageView) amplifier.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The play view is visible and shows the pause drawable only once a preview is playing, so
     * this wait marks that the preview has started.
     */
    private void awaitPreviewPlaying() throws InterruptedException {
        await(() -> amplifier.findViewById(R.id.iv_play).getVisibility() == View.VISIBLE
                && imageOf(R.id.iv_play) == R.drawable.ic_pause);
    }

    @Test
    public void silentNormalAndMaxSetTheGainAndLightTheirButton() throws Exception {
        open(2);
        int[] buttons = {R.id.bt_silent, R.id.bt_normal, R.id.bt_max};
        // These run in the same order as buttons: silent gives a gain of 0.1, normal 1.0 and max
        // 8.0, each shown with one decimal and a percent sign.
        String[] values = {"10.0%", "100.0%", "800.0%"};
        for (int i = 0; i < buttons.length; i++) {
            amplifier.findViewById(buttons[i]).performClick();
            assertEquals(values[i], value());
            // After each click, only the clicked button may have the active background and the
            // other two must show the normal one.
            for (int button : buttons) {
                assertEquals(button == buttons[i] ? R.drawable.ic_btn_active : R.drawable.ic_btn_normal, backgroundOf(button));
            }
            // Each press also starts a preview, and it has to be playing before the next button is
            // pressed.
            awaitPreviewPlaying();
        }
    }

    @Test
    public void movingTheDialMakesAndPlaysATenSecondPreviewAtThatGain() throws Exception {
        open(12);
        View root = amplifier.getWindow().getDecorView();
        // Measuring and laying out the window at 480 by 800 gives the dial a real size; without
        // this getWidth returns 0 and every touch would land on the dial's corner.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        CircleBar dial = amplifier.findViewById(R.id.circle_bar);
        float c = dial.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c, c, 0));
        // Up and to the right of the centre, 45 degrees: 185 of the dial's 290 degrees.
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, c + 20, c - 20, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, c + 20, c - 20, 0));
        // The dial maps its 290 degrees linearly onto gains from 0.1 to 8.0: 185/290 ≈ 0.638,
        // times 7.9 ≈ 5.04, plus 0.1 ≈ 5.14, which is shown as "514.0%".
        float gain = 185f / 290 * 7.9f + 0.1f;
        // Locale.ENGLISH keeps the decimal point a dot whatever the default locale of the machine
        // running the test.
        assertEquals(String.format(java.util.Locale.ENGLISH, "%.1f%%", gain * 100), value());

        awaitPreviewPlaying();
        // The input lasts 12 seconds, yet the preview must be 10 seconds long, within 0.1 s.
        assertEquals(10.0, duration(preview), 0.1);
        // Gain in decibels is 20·log10(gain): for 5.14 the preview should be about 14.2 dB louder
        // than the first ten seconds of the input, within 1 dB.
        assertEquals(20 * Math.log10(gain), meanVolume(preview, 0, 10) - meanVolume(input, 0, 10), 1.0);
    }

    @Test
    public void withoutATrackNormalPlaysNothingAndAmplifyOpensNoSaveDialog() throws Exception {
        // This intent has no action and no data, so the screen opens without a track.
        amplifier = Robolectric.buildActivity(AmplifierActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AmplifierActivity.class)).setup().get();
        amplifier.findViewById(R.id.bt_normal).performClick();
        assertEquals("100.0%", value());
        // The icon stays ic_play, which shows no preview was started.
        assertEquals(R.drawable.ic_play, imageOf(R.id.iv_play));
        amplifier.findViewById(R.id.btn_amplify).performClick();
        assertNull(dialog(amplifier, "Export Dialog"));
    }

    @Test
    public void amplifySavesTheWholeFileAtTheGain() throws Exception {
        open(3);
        // Silent sets a gain of 0.1, and 20·log10(0.1) = −20 dB, which is the drop checked below.
        amplifier.findViewById(R.id.bt_silent).performClick();
        amplifier.findViewById(R.id.btn_amplify).performClick();
        ExportFileDialog export = dialog(amplifier, "Export Dialog");
        export.getView().findViewById(R.id.done_action).performClick();
        convert(amplifier);

        // The saved name is the input's base name "loud" followed by "-MP3Cutter.mp3", in the
        // Mp3Cutter/Amplifier folder.
        File saved = external("Mp3Cutter/Amplifier/loud-MP3Cutter.mp3");
        assertEquals(3.0, duration(saved), 0.1);
        assertEquals(-20.0, meanVolume(saved, 0, 3) - meanVolume(input, 0, 3), 1.0);
    }
}
