/*
 * Robolectric tests for the export dialog, reached through the converter. openExport makes a
 * one-second mp3 and starts the converter on it. It then waits for the probe dialog, presses
 * Convert and returns the fragment tagged "Export Dialog". It also sets the shared controller and
 * tool fields that the rest of each test uses. The tests cover the default name and folder,
 * refusal of a bad name, a folder outside the storage root, and dialogs closing when the screen is
 * rebuilt. They also browse and create folders in the "Select Folder" explorer, and check that
 * title, artist and album tags reach the saved file.
 */
package com.dalverio.mp3cutterjoiner.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalverio.mp3cutterjoiner.AppTestBase;
import com.dalverio.mp3cutterjoiner.R;
import com.dalverio.mp3cutterjoiner.converter.AudioConverterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import devicehost.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExportFileDialogTest extends AppTestBase {

    /**
     * The controller is kept so a test can rebuild the converter while its dialogs are open.
     */
    private ActivityController<AudioConverterActivity> controller;
    private AudioConverterActivity tool;

    /**
     * The export dialog as the converter opens it for an mp3.
     */
    private ExportFileDialog openExport() throws Exception {
        File input = audio("tagme.mp3", 1, 440);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioConverterActivity.class)
                .setAction(Intent.ACTION_EDIT).setData(Uri.parse(input.getPath()));
        controller = Robolectric.buildActivity(AudioConverterActivity.class, intent).setup();
        tool = controller.get();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        tool.findViewById(R.id.btn_convert).performClick();
        return dialog(tool, "Export Dialog");
    }

    private static String text(ExportFileDialog export, int id) {
        return ((TextView) export.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void theDefaultNameGetsANumberWhenTheFileExists() throws Exception {
        // Creating the default target file first makes the dialog offer the name with a 1
        // appended.
        File existing = external("Mp3Cutter/AudioConverter/AUD-MP3Cutter.mp3");
        existing.getParentFile().mkdirs();
        assertTrue(existing.createNewFile());
        ExportFileDialog export = openExport();
        assertEquals("AUD-MP3Cutter1", text(export, R.id.file_name));
        // The folder is shown relative to external storage, with a leading and a trailing slash.
        assertEquals("/Mp3Cutter/AudioConverter/", text(export, R.id.directory));
        assertEquals(".mp3", ((android.widget.Spinner) export.getView().findViewById(R.id.format)).getSelectedItem());
    }

    @Test
    public void aNameWithASlashIsRefusedAndTheDialogStays() throws Exception {
        ExportFileDialog export = openExport();
        ((EditText) export.getView().findViewById(R.id.file_name)).setText("a/b");
        export.getView().findViewById(R.id.done_action).performClick();
        // Idling the main looper lets the toast be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid file name", ShadowToast.getTextOfLatestToast());
        assertTrue(export.getDialog().isShowing());
        // The dialog must stay open and no activity may be started after the refused name.
        assertNull(shadowOf(tool).getNextStartedActivity());
    }

    @Test
    public void aFolderOutsideTheStorageRootIsKept() throws Exception {
        openExport();
        List<OutFile> chosen = new ArrayList<>();
        // The dialog is shown directly with a folder under the temporary root, and the listener
        // collects each chosen OutFile.
        ExportFileDialog export = ExportFileDialog.show(tool.getFragmentManager(), tmp.getRoot().getPath(), "AUD",
                "mp3", 0, (outFile, format) -> chosen.add(outFile));
        // Runs the pending fragment transaction so the dialog's view exists before it is read.
        tool.getFragmentManager().executePendingTransactions();
        // A folder outside external storage is shown as its full path plus a slash, not shortened.
        assertEquals(tmp.getRoot().getPath() + "/", text(export, R.id.directory));
        export.getView().findViewById(R.id.done_action).performClick();
        // The chosen path is the folder joined with the base name and the extension.
        assertEquals(new File(tmp.getRoot(), "AUD.mp3").getPath(), chosen.get(0).path);
    }

    @Test
    public void aRebuiltScreenClosesTheDialogsThatCouldNoLongerDeliver() throws Exception {
        ExportFileDialog export = openExport();
        export.getView().findViewById(R.id.change_folder).performClick();
        assertTrue(dialog(tool, "Select Folder") != null);
        // Neither dialog may come back after the rebuild.
        tool = controller.recreate().get();
        assertNull(dialog(tool, "Export Dialog"));
        assertNull(dialog(tool, "Select Folder"));
        // The rebuilt screen probes its file again; that ends here, not in a later test.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Reads the folder names from the adapter's File items, so no layout is needed.
     */
    private static List<String> folders(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((File) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Opens the new-folder prompt, idles so it is shown, types the name and presses the positive
     * button, then idles again so the result takes effect.
     */
    private static void createFolder(ExplorerDialog explorer, String name) {
        explorer.getView().findViewById(R.id.add_folder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(ask.getWindow().getDecorView(), EditText.class).setText(name);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theChosenFolderAndTheTagsReachTheSavedFile() throws Exception {
        // A folder and a plain file in external storage: the explorer must list the folder and
        // leave out the file.
        assertTrue(external("Alpha").mkdirs());
        assertTrue(external("Notes.txt").createNewFile());
        ExportFileDialog export = openExport();

        export.getView().findViewById(R.id.change_folder).performClick();
        ExplorerDialog explorer = dialog(tool, "Select Folder");
        ListView list = explorer.getView().findViewById(R.id.list);
        List<String> names = folders(list);
        assertTrue(names.contains("Alpha"));
        assertFalse(names.contains("Notes.txt"));

        // Tapping Alpha enters it and its name appears in the header; Back returns to the root,
        // which lists Alpha again.
        list.performItemClick(null, names.indexOf("Alpha"), 0);
        assertEquals("Alpha", ((TextView) explorer.getView().findViewById(R.id.folder_name)).getText().toString());
        explorer.getView().findViewById(R.id.back).performClick();
        assertTrue(folders(list).contains("Alpha"));

        // A name containing a slash is refused with a toast. "Songs" is created and entered, and
        // Select sets the export folder to "/Songs/".
        createFolder(explorer, "bad/name");
        assertEquals("Invalid folder name", ShadowToast.getTextOfLatestToast());
        createFolder(explorer, "Songs");
        assertEquals("Songs", ((TextView) explorer.getView().findViewById(R.id.folder_name)).getText().toString());
        explorer.getView().findViewById(R.id.select).performClick();
        assertEquals("/Songs/", text(export, R.id.directory));

        // More options reveals the title, artist and album fields.
        export.getView().findViewById(R.id.more_options).performClick();
        ((EditText) export.getView().findViewById(R.id.ed_title)).setText("My Title");
        ((EditText) export.getView().findViewById(R.id.ed_artist)).setText("My Artist");
        ((EditText) export.getView().findViewById(R.id.ed_album)).setText("My Album");
        export.getView().findViewById(R.id.done_action).performClick();
        convert(tool);

        // Device.probe returns the saved file's tags keyed as "TAG:title", "TAG:artist" and
        // "TAG:album".
        Map<String, String> tags = Device.probe(external("Songs/AUD-MP3Cutter.mp3"));
        assertEquals("My Title", tags.get("TAG:title"));
        assertEquals("My Artist", tags.get("TAG:artist"));
        assertEquals("My Album", tags.get("TAG:album"));
    }
}
