/*
 * Robolectric tests for the audio cutter. open starts AudioCutterActivity on a file and waits for
 * the duration text, which marks the end of loading. choose sets the start and end seek bars in
 * milliseconds and presses Cut. One test saves a two-second cut and finds it in the media store.
 * The other checks that an end before the start is refused with a toast.
 */
package com.dalverio.mp3cutterjoiner.cutter;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalverio.mp3cutterjoiner.AppTestBase;
import com.dalverio.mp3cutterjoiner.R;
import com.dalverio.mp3cutterjoiner.dialog.ExportFileDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioCutterActivityTest extends AppTestBase {

    private AudioCutterActivity open(File file) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioCutterActivity.class)
                .setAction(Intent.ACTION_EDIT).setData(Uri.parse(file.getPath()));
        AudioCutterActivity cutter = Robolectric.buildActivity(AudioCutterActivity.class, intent).setup().get();
        TextView duration = cutter.findViewById(R.id.tv_duration);
        // The duration text stays empty until the file has loaded, so its first text marks the
        // screen as ready.
        await(() -> duration.length() > 0);
        return cutter;
    }

    /**
     * Progress values are milliseconds: 1000 is shown as "Start 00:00:01.000".
     */
    private void choose(AudioCutterActivity cutter, int startMs, int endMs) {
        ((SeekBar) cutter.findViewById(R.id.sb_start)).setProgress(startMs);
        ((SeekBar) cutter.findViewById(R.id.sb_end)).setProgress(endMs);
        cutter.findViewById(R.id.btn_cut).performClick();
    }

    @Test
    public void savesThePartBetweenStartAndEnd() throws Exception {
        AudioCutterActivity cutter = open(audio("song.mp3", 5, 440));
        assertEquals("song", ((TextView) cutter.findViewById(R.id.tv_title)).getText().toString());
        // Only the start of the text is checked, so anything shown after the hours, minutes and
        // seconds does not matter.
        assertTrue(((TextView) cutter.findViewById(R.id.tv_duration)).getText().toString().startsWith("00:00:05"));

        choose(cutter, 1000, 3000);
        assertEquals("Start 00:00:01.000", ((TextView) cutter.findViewById(R.id.tv_start)).getText().toString());
        ExportFileDialog export = dialog(cutter, "Export Dialog");
        export.getView().findViewById(R.id.done_action).performClick();
        convert(cutter);

        File saved = external("Mp3Cutter/AudioCutter/song-MP3Cutter.mp3");
        // Start 1000 ms and end 3000 ms give a two-second file, within 0.1 s.
        assertEquals(2.0, duration(saved), 0.1);
        // The saved cut is in the media store, so the audio list shows it.
        try (Cursor row = cutter.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DURATION}, MediaStore.Audio.Media.DATA + " = ?",
                new String[]{saved.getPath()}, null)) {
            assertTrue(row.moveToFirst());
            // DURATION is stored in milliseconds, so the expected value is 2000, within 100.
            assertEquals(2000, row.getLong(0), 100);
        }
    }

    @Test
    public void anEndBeforeTheStartIsRefused() throws Exception {
        AudioCutterActivity cutter = open(audio("short.mp3", 5, 440));
        choose(cutter, 3000, 1000);
        // A refused cut shows this toast, opens no export dialog and starts no activity.
        assertEquals("The end must come after the start", ShadowToast.getTextOfLatestToast());
        assertNull(cutter.getFragmentManager().findFragmentByTag("Export Dialog"));
        assertNull(shadowOf(cutter).getNextStartedActivity());
    }
}
