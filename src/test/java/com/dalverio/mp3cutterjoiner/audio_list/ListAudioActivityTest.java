/*
 * Robolectric tests for the audio list screen. Rows are inserted into the media store through the
 * content resolver, or files are made with audio. The screen is then opened for a category passed
 * as the "category" extra, and the titles of the laid-out rows are read back. The tests cover
 * ordering and filtering, search, surviving a rebuild, which tool a tap opens, returning a picked
 * file, and the now-playing bar. rowAction drives a row's popup menu for the ringtone, alarm,
 * contact, share and delete actions. open and recreate both refresh the shared controller,
 * activity and list fields, and the other helpers read those fields.
 */
package com.dalverio.mp3cutterjoiner.audio_list;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalverio.mp3cutterjoiner.AppTestBase;
import com.dalverio.mp3cutterjoiner.Category;
import com.dalverio.mp3cutterjoiner.R;
import com.dalverio.mp3cutterjoiner.amplier.AmplifierActivity;
import com.dalverio.mp3cutterjoiner.converter.AudioConverterActivity;
import com.dalverio.mp3cutterjoiner.cutter.AudioCutterActivity;
import com.dalverio.mp3cutterjoiner.merger.AudioMergerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import devicehost.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListAudioActivityTest extends AppTestBase {

    /**
     * The controller is kept so recreate can rebuild the same activity the way the system does.
     */
    private ActivityController<ListAudioActivity> controller;
    private ListAudioActivity activity;
    private ListView list;

    private ListAudioActivity open(String category) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListAudioActivity.class);
        // With a null category the extra is left out entirely, which is the case the tool-launch
        // test relies on.
        if (category != null) intent.putExtra("category", category);
        controller = Robolectric.buildActivity(ListAudioActivity.class, intent).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.lv_audio);
        // open waits for at least one row, so every test seeds rows or creates a file first; a
        // file made with audio shows up in the list.
        await(() -> list.getAdapter().getCount() > 0);
        return activity;
    }

    /**
     * The screen as the system rebuilds it, for example after a rotation.
     */
    private void recreate() {
        // The rebuilt activity has new views, so list has to be looked up again; the old reference
        // would point into the destroyed screen.
        activity = controller.recreate().get();
        list = activity.findViewById(R.id.lv_audio);
    }

    /**
     * Inserts one media-store row into the given table, external or internal; a null title is
     * stored as given.
     */
    private void row(Uri table, String path, String title, long duration, long modified) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.DURATION, duration);
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, modified);
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
    }

    private List<String> titles() {
        // The list creates child views only during layout. Without measure and layout,
        // getChildCount would be 0. A height of 2000 fits every row these tests make.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Three external rows, modified at 100, 300 and 200, and one internal row modified at 400;
     * empty.mp3 has a duration of 0.
     */
    private void seedRows() {
        row(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/old.mp3", "Old song", 1000, 100);
        row(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/new.mp3", null, 1000, 300);
        row(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "/sdcard/empty.mp3", "Empty", 0, 200);
        row(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "/system/media/beep.ogg", "Beep", 500, 400);
    }

    @Test
    public void listsExternalThenInternalNewestFirstWithoutEmptyFiles() throws Exception {
        seedRows();
        open(Category.CUTTER.name());
        // A row without a title shows its file name.
        assertEquals(Arrays.asList("new", "Old song", "Beep"), titles());
    }

    @Test
    public void searchFiltersByTitleAndAPercentSignFindsNothing() throws Exception {
        seedRows();
        open(Category.CUTTER.name());
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);

        // Passing false for submit means the list has to filter as the text changes, with no
        // submit.
        search.setQuery("song", false);
        await(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Old song"), titles());

        // The list must become empty for a query that contains a percent sign; no seeded title
        // contains "5%".
        search.setQuery("5%", false);
        await(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void searchResultsOutliveARebuildOfTheScreen() throws Exception {
        seedRows();
        open(Category.CUTTER.name());
        find(activity.getWindow().getDecorView(), SearchView.class).setQuery("song", false);
        await(() -> list.getAdapter().getCount() == 1);

        // After the rebuild the filter must still apply, so only "Old song" comes back.
        recreate();
        await(() -> list.getAdapter().getCount() > 0);
        assertEquals(Arrays.asList("Old song"), titles());
    }

    @Test
    public void tappingARowOpensTheCategorysToolWithTheFile() throws Exception {
        seedRows();
        // Without a category the list opens the cutter.
        Class<?>[] tools = {AudioCutterActivity.class, AudioMergerActivity.class, AmplifierActivity.class,
                AudioConverterActivity.class, AudioCutterActivity.class};
        String[] categories = {Category.CUTTER.name(), Category.MERGER.name(), Category.AMPLIFIER.name(),
                Category.CONVERTER.name(), null};
        for (int i = 0; i < tools.length; i++) {
            open(categories[i]);
            // Position 0 is "new", the newest external row, which is why the data string is
            // /sdcard/new.mp3.
            list.performItemClick(null, 0, 0);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(tools[i].getName(), intent.getComponent().getClassName());
            assertEquals(Intent.ACTION_EDIT, intent.getAction());
            assertEquals("/sdcard/new.mp3", intent.getDataString());
        }
    }

    @Test
    public void fetchDataReturnsTheTappedFile() throws Exception {
        seedRows();
        open(Category.FETCH_DATA.name());
        // Position 1 is "Old song". With FETCH_DATA the tap returns the path as the result and
        // finishes, and starts no tool.
        list.performItemClick(null, 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("/sdcard/old.mp3", shadowOf(activity).getResultIntent().getDataString());
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the row's menu and picks the item, as a user does.
     */
    private void rowAction(int row, String action) {
        // titles() is called here for its layout, so the row children exist before getChildAt.
        titles();
        list.getChildAt(row).findViewById(R.id.ib_more).performClick();
        // The menu is found as the application's latest popup window, and its list is laid out in
        // the same way so its items have child views.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = find(popup.getContentView(), ListView.class);
        items.measure(0, 0);
        items.layout(0, 0, 480, 2000);
        for (int i = 0; i < items.getChildCount(); i++) {
            // Items are matched by their visible text. If nothing matches, an AssertionError is
            // thrown, so a renamed item makes the test fail with the missing name.
            if (Screen.texts(items.getChildAt(i)).contains(action)) {
                items.performItemClick(items.getChildAt(i), i, items.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no menu item " + action);
    }

    @Test
    public void playShowsTheNowPlayingBarAndItsButtonPausesAndResumes() throws Exception {
        audio("tune.mp3", 2, 440);
        open(Category.CUTTER.name());
        View bar = activity.findViewById(R.id.nowplaying_controller);
        assertEquals(View.GONE, bar.getVisibility());

        rowAction(0, "Play");
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("tune", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        titles();
        // titles() lays the rows out again so they reflect playback: the playing row shows the
        // equalizer and hides the music icon.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.equalizer).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.ic_music).getVisibility());

        // The bar's button toggles the same player.
        android.media.MediaPlayer player = mediaPlayer();
        assertTrue(player.isPlaying());
        activity.findViewById(R.id.play_pause).performClick();
        assertFalse(player.isPlaying());
        activity.findViewById(R.id.play_pause).performClick();
        assertTrue(player.isPlaying());
    }

    /**
     * Reads the private field mMediaPlayer by reflection, so renaming that field breaks this test.
     */
    private android.media.MediaPlayer mediaPlayer() throws Exception {
        java.lang.reflect.Field field = ListAudioActivity.class.getDeclaredField("mMediaPlayer");
        field.setAccessible(true);
        return (android.media.MediaPlayer) field.get(activity);
    }

    /**
     * The file of a media-store row, and whether the row is flagged with the column.
     */
    private static String fileOfRow(String uri, String flag) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri),
                new String[]{MediaStore.Audio.Media.DATA, flag}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(1));
            return cursor.getString(0);
        }
    }

    @Test
    public void setRingtoneAndAlarmSoundMakeTheFileTheSystemDefault() throws Exception {
        File file = audio("ring.mp3", 1, 660);
        open(Category.CUTTER.name());
        ContentResolver resolver = activity.getContentResolver();

        rowAction(0, "Set ringtone");
        // The ringtone setting holds the uri of a media-store row, and that row must point at the
        // file and have IS_RINGTONE set.
        assertEquals(file.getAbsolutePath(), fileOfRow(Settings.System.getString(resolver, Settings.System.RINGTONE),
                MediaStore.Audio.Media.IS_RINGTONE));

        rowAction(0, "Alarm sound");
        assertEquals(file.getAbsolutePath(), fileOfRow(Settings.System.getString(resolver, Settings.System.ALARM_ALERT),
                MediaStore.Audio.Media.IS_ALARM));
    }

    @Test
    public void assignToContactWritesTheContactsRingtoneAfterThePick() throws Exception {
        File file = audio("call.mp3", 1, 550);
        open(Category.CUTTER.name());
        rowAction(0, "Assign to contact");
        // The contact picker is started for a result with ACTION_PICK.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The screen may be rebuilt while the picker is open.
        recreate();

        // The picked contact's uri ends in 42, so the expected update targets the row with "_id =
        // 42"; only the most recent update statement is checked.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "42")));
        List<ShadowContentResolver.UpdateStatement> updates = shadowOf(activity.getContentResolver()).getUpdateStatements();
        ShadowContentResolver.UpdateStatement update = updates.get(updates.size() - 1);
        assertEquals(ContactsContract.Contacts.CONTENT_URI, update.getUri());
        assertEquals("_id = 42", update.getWhere());
        // CUSTOM_RINGTONE holds a media-store uri whose row must point at the file and be flagged
        // as a ringtone.
        assertEquals(file.getAbsolutePath(), fileOfRow(update.getContentValues().getAsString(
                ContactsContract.Contacts.CUSTOM_RINGTONE), MediaStore.Audio.Media.IS_RINGTONE));
    }

    @Test
    public void shareStartsAChooserWithTheFile() throws Exception {
        File file = audio("share.mp3", 1, 330);
        open(Category.CUTTER.name());
        rowAction(0, "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The send intent must grant read permission on its uri, and the stream behind
        // EXTRA_STREAM must hold exactly the file's bytes.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(file.toPath()), read(stream)));
    }

    @Test
    public void deleteRemovesTheFileFromDiskStoreAndTheReopenedList() throws Exception {
        audio("kept.mp3", 1, 330);
        File file = audio("gone.mp3", 1, 220);
        open(Category.CUTTER.name());
        // The row is found by its title rather than by an assumed position.
        rowAction(titles().indexOf("gone"), "Delete");
        assertFalse(file.exists());
        // Idling the main looper lets pending work run before the media store is queried.
        shadowOf(Looper.getMainLooper()).idle();
        try (Cursor rows = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.DATA + " = ?", new String[]{file.getPath()}, null)) {
            assertEquals(0, rows.getCount());
        }
        // A fresh open must list only the remaining file.
        open(Category.CUTTER.name());
        assertEquals(Arrays.asList("kept"), titles());
    }
}
