/*
 * Robolectric tests for the format converter. open starts AudioConverterActivity with a file's
 * path and waits until the file's progress dialog has closed. The tests check that the two radio
 * groups behave as one selection, and that Convert without a file opens no save dialog. They also
 * save the input in each of six formats and check the codec and length of each result.
 */
package com.dalverio.mp3cutterjoiner.converter;

import android.content.Intent;
import android.net.Uri;
import android.widget.RadioGroup;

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

public class AudioConverterActivityTest extends AppTestBase {

    private AudioConverterActivity open(File file) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioConverterActivity.class)
                .setAction(Intent.ACTION_EDIT).setData(Uri.parse(file.getPath()));
        AudioConverterActivity converter = Robolectric.buildActivity(AudioConverterActivity.class, intent).setup().get();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return converter;
    }

    @Test
    public void mp3IsCheckedFirstAndTheTwoGroupsActAsOne() throws Exception {
        AudioConverterActivity converter = open(audio("pick.mp3", 1, 440));
        RadioGroup first = converter.findViewById(R.id.first_group_codecs);
        RadioGroup second = converter.findViewById(R.id.second_group_codecs);
        assertEquals(R.id.mp3_codec, first.getCheckedRadioButtonId());
        // −1 is RadioGroup's id for "nothing checked": mp3 starts checked in the first group and
        // the second group starts empty.
        assertEquals(-1, second.getCheckedRadioButtonId());

        // Checking a button in one group must clear the other group, in both directions.
        second.check(R.id.flac_codec);
        assertEquals(-1, first.getCheckedRadioButtonId());
        first.check(R.id.wav_codec);
        assertEquals(-1, second.getCheckedRadioButtonId());
        assertEquals(R.id.wav_codec, first.getCheckedRadioButtonId());
    }

    @Test
    public void withoutAFileConvertOpensNoSaveDialog() throws Exception {
        AudioConverterActivity converter = Robolectric.buildActivity(AudioConverterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AudioConverterActivity.class)).setup().get();
        converter.findViewById(R.id.btn_convert).performClick();
        assertNull(dialog(converter, "Export Dialog"));
    }

    @Test
    public void convertSavesTheFileInTheChosenFormat() throws Exception {
        File input = audio("source.mp3", 1, 440);
        int[] buttons = {R.id.mp3_codec, R.id.m4a_codec, R.id.aac_codec, R.id.wav_codec, R.id.flac_codec, R.id.ogg_codec};
        String[] formats = {"mp3", "m4a", "aac", "wav", "flac", "ogg"};
        // Runs parallel to buttons and formats: m4a and aac both carry aac audio, wav carries
        // pcm_s16le and ogg carries vorbis.
        String[] codecs = {"mp3", "aac", "aac", "pcm_s16le", "flac", "vorbis"};
        for (int i = 0; i < buttons.length; i++) {
            // Each format gets a fresh activity on the same input file.
            AudioConverterActivity converter = open(input);
            // The first four codecs sit in the first group and flac and ogg in the second, so each
            // button is checked in its own group.
            RadioGroup group = converter.findViewById(i < 4 ? R.id.first_group_codecs : R.id.second_group_codecs);
            group.check(buttons[i]);
            converter.findViewById(R.id.btn_convert).performClick();
            ExportFileDialog export = dialog(converter, "Export Dialog");
            export.getView().findViewById(R.id.done_action).performClick();
            convert(converter);

            // The default name stays "AUD-MP3Cutter" and only the extension changes; formats[i]
            // serves as the assertion message, so a failure names its format.
            File saved = external("Mp3Cutter/AudioConverter/AUD-MP3Cutter." + formats[i]);
            assertEquals(formats[i], codecs[i], codec(saved));
            // A tolerance of 0.15 s is allowed on the one-second input across every format.
            assertEquals(formats[i], 1.0, duration(saved), 0.15);
        }
    }
}
