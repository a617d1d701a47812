/*
 * Drives the merge screen under Robolectric: open starts it with a first file through an
 * ACTION_EDIT intent, and add presses the footer's add item and feeds back a picked file as the
 * result of the list screen it asks for. titles then reads the row texts after a forced layout.
 * The tests check that opened and picked files are listed in order, that drag reorders and dismiss
 * removes rows, that a single file only raises a toast, and that export writes the clips joined in
 * list order. Every list check first awaits the row count, since rows appear only after the screen
 * has loaded the file.
 */
package com.dalverio.mp3cutterjoiner.merger;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalverio.mp3cutterjoiner.AppTestBase;
import com.dalverio.mp3cutterjoiner.Category;
import com.dalverio.mp3cutterjoiner.R;
import com.dalverio.mp3cutterjoiner.audio_list.ListAudioActivity;
import com.dalverio.mp3cutterjoiner.dialog.ExportFileDialog;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AudioMergerActivityTest extends AppTestBase {

    /**
     * Set by open; every other helper reads this screen and its list, so open must run first in
     * each test.
     */
    private AudioMergerActivity merger;
    private DynamicListView list;

    private void open(File first) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioMergerActivity.class)
                .setAction(Intent.ACTION_EDIT).setData(Uri.parse(first.getPath()));
        merger = Robolectric.buildActivity(AudioMergerActivity.class, intent).setup().get();
        list = merger.findViewById(R.id.d_list);
        // Waits for the opened file to show as the only row, so later adds count up from one.
        await(() -> rows() == 1);
    }

    private int rows() {
        ListAdapter adapter = list.getAdapter();
        // The adapter's count includes the footer (the add item), so subtracting footer views
        // leaves only the audio rows.
        return adapter.getCount() - list.getFooterViewsCount();
    }

    /**
     * The footer's add opens the list for a file; the user taps one.
     */
    private void add(File file) throws Exception {
        int before = rows();
        // ListView makes its child views, the footer among them, only when laid out, so without
        // this findViewById could find no add_item.
        layout();
        merger.findViewById(R.id.add_item).performClick();
        // Robolectric records the started activity instead of running it, so the test takes its
        // intent and answers for it.
        Intent pick = shadowOf(merger).getNextStartedActivityForResult().intent;
        assertEquals(ListAudioActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(Category.FETCH_DATA.name(), pick.getStringExtra("category"));
        // Returning RESULT_OK with the file's path as data stands for the user tapping that file
        // in the list.
        shadowOf(merger).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse(file.getPath())));
        await(() -> rows() == before + 1);
    }

    private void layout() {
        // With 800 px of height, each row in these short lists fits, so getChildAt(i) matches list
        // position i.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private List<String> titles() {
        layout();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(); i++) {
            // Titles are the file names without extension, as the asserts show: "one.mp3" is
            // listed as "one".
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_audio_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void theOpenedFileAndPickedFilesAreListed() throws Exception {
        open(audio("one.mp3", 1, 440));
        add(audio("two.mp3", 1, 660));
        add(audio("three.mp3", 1, 880));
        assertEquals(Arrays.asList("one", "two", "three"), titles());
    }

    @Test
    public void dragMovesARowAndSwipeRemovesOne() throws Exception {
        open(audio("first.mp3", 1, 440));
        add(audio("second.mp3", 1, 660));
        layout();
        View row = list.getChildAt(0);
        float x = row.getWidth() / 2f;
        long time = SystemClock.uptimeMillis();
        // The down event gives the list the touch start; the long click then begins the drag from
        // row 0.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, row.getHeight() / 2f, 0));
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        for (int step = 1; step <= 10; step++) {
            // Ten moves of 0.2 row heights each carry the touch from half a row down to 2.5 rows,
            // past the second row; idling between moves lets the list swap rows as it passes them.
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, x,
                    row.getHeight() / 2f + step * row.getHeight() * 0.2f, 0));
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, x, row.getHeight() * 2.5f, 0));
        // Idling for a second lets the drop animation finish before the order is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList("second", "first"), titles());

        // Dismissing position 0 removes "second", which is first after the drag, and the two
        // seconds of idle let the removal animation end.
        list.dismiss(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList("first"), titles());
    }

    @Test
    public void mergingOneFileAsksForMore() throws Exception {
        open(audio("alone.mp3", 1, 440));
        merger.findViewById(R.id.btn_merge).performClick();
        assertEquals("Choose at least two files to merge", ShadowToast.getTextOfLatestToast());
        // No export dialog may open when the toast is shown.
        assertEquals(null, merger.getFragmentManager().findFragmentByTag("Export Dialog"));
    }

    @Test
    public void mergeSavesTheFilesJoinedInListOrder() throws Exception {
        open(audio("tone1.mp3", 1, 440));
        add(silence("quiet2.mp3", 2));
        add(audio("tone3.mp3", 3, 440));
        merger.findViewById(R.id.btn_merge).performClick();
        ExportFileDialog export = dialog(merger, "Export Dialog");
        export.getView().findViewById(R.id.done_action).performClick();
        // The clips are 1, 2 and 3 s long, so the join lasts 6 s: tone from 0 to 1 s, silence from
        // 1 to 3 s, tone from 3 to 6 s.
        convert(merger);

        File saved = external("Mp3Cutter/AudioMergerActivity/AUD-MP3Cutter.m4a");
        assertEquals("aac", codec(saved));
        assertEquals(6.0, duration(saved), 0.2);
        // Read as start and length, each window lies inside one clip (0.2–0.8 s, 1.3–2.7 s,
        // 3.5–5.5 s), so loud, quiet, loud proves the list order.
        assertTrue(meanVolume(saved, 0.2, 0.6) > -40);
        assertTrue(meanVolume(saved, 1.3, 1.4) < -80);
        assertTrue(meanVolume(saved, 3.5, 2.0) > -40);
    }
}
