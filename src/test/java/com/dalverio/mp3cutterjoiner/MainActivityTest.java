/*
 * Robolectric tests of the main screen on the AppTestBase device with storage granted. They cover
 * the tool tiles, the permission request when storage is denied, the intent each tile sends to
 * ListAudioActivity, the store screen filled from the database, and the exit dialog on back. Each
 * test builds MainActivity through start, which lays out the grid so its children exist. The store
 * screen and the dialog are both checked against the same three apps in index order.
 */
package com.dalverio.mp3cutterjoiner;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalverio.mp3cutterjoiner.audio_list.ListAudioActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import devicehost.Screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /**
     * A RecyclerView creates its child views only on layout, so the grid is measured and laid out
     * at 480x800 before any test reads or clicks children.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        grid.measure(0, 0);
        grid.layout(0, 0, 480, 800);
        return activity;
    }

    @Test
    public void startShowsFourToolTiles() {
        MainActivity activity = start();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        // The labels must come in this order, two tiles to a row.
        assertEquals(Arrays.asList("Cutter", "Merger", "Amplifier", "Converter"), Screen.texts(grid));
        assertEquals(2, ((android.support.v7.widget.GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void withoutStorageGrantStartAsksForIt() {
        // Denying here overrides the grant made in setUpDevice, for this test only.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = start();
        // Both permissions are asked for in a single request, read before write.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void eachTileOpensTheAudioListWithItsCategory() {
        MainActivity activity = start();
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        Category[] expected = {Category.CUTTER, Category.MERGER, Category.AMPLIFIER, Category.CONVERTER};
        for (int i = 0; i < expected.length; i++) {
            // getNextStartedActivity takes the intent out of the queue, so each click's intent is
            // checked before the next click.
            grid.getChildAt(i).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(ListAudioActivity.class.getName(), intent.getComponent().getClassName());
            // The category travels as the enum constant's name under the "category" extra.
            assertEquals(expected[i].name(), intent.getStringExtra("category"));
        }
    }

    @Test
    public void storeButtonOpensTheAppsOfTheDatabaseInIndexOrder() {
        MainActivity activity = start();
        activity.findViewById(R.id.store).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        MoreAppActivity store = Robolectric.buildActivity(MoreAppActivity.class, intent).setup().get();
        // Idling the main looper lets the database read deliver its data before the list is laid
        // out.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = store.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Each row gives its description and then its button text, so three apps give six texts.
        assertEquals(Arrays.asList("Voice Recorder", "Install", "Ringtone Maker", "Install", "Video Editor", "Install"),
                Screen.texts(list));

        // The first row's install button opens the market URI of the app with the lowest index.
        list.getChildAt(0).findViewById(R.id.btn_install).performClick();
        assertEquals("market://details?id=com.example.recorder",
                shadowOf(store).getNextStartedActivity().getDataString());
    }

    @Test
    public void backShowsTheExitDialogWithTheSameAppsAndNoDismissesIt() {
        MainActivity activity = start();
        // Back doesn't finish the screen; it shows a dialog, which only appears after the main
        // looper is idled.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RecyclerView apps = dialog.findViewById(R.id.suggestion_apps);
        apps.measure(0, 0);
        apps.layout(0, 0, 480, 200);
        assertEquals(Arrays.asList("Voice Recorder", "Ringtone Maker", "Video Editor"), Screen.texts(apps));
        // Tapping the second tile opens the second app's market page, as AppAdapter's tap handler
        // does.
        apps.getChildAt(1).performClick();
        assertEquals("market://details?id=com.example.ringtones",
                shadowOf(activity).getNextStartedActivity().getDataString());

        ((Button) dialog.findViewById(R.id.bt_no)).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }
}
