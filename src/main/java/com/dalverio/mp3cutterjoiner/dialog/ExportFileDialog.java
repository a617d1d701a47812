/*
 * Shows a dialog where the user picks a file name, an audio format, a target folder and optional
 * title, artist and album tags for an export, then hands the result to an ExportCallBack as an
 * OutFile. Callers go through show, which stores the folder, default name, suffix and meta-info
 * flag in the arguments Bundle. onCreate reads and normalizes these values, onCreateView builds
 * the views and makes the name unique, and onViewCreated fills the fields and attaches the button
 * listeners. The folder picker updates mTargetDir through saveDirChanged, and donePressed builds
 * the final path from the displayed folder, name and selected format, calls the callback and
 * dismisses.
 */
package com.dalverio.mp3cutterjoiner.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalverio.mp3cutterjoiner.R;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class ExportFileDialog extends DialogFragment{

    /**
     * Keys under which newInstance stores the show parameters and onCreate reads them back.
     */
    public static String ARG_SAVE_DIR_PATH = "ARG_SAVE_DIR_PATH";
    public static String ARG_DEFAULT_PREFIX = "ARG_DEFAULT_PREFIX";
    public static String ARG_DEFAULT_SUFFIX = "ARG_FORMAT";
    public static String ARG_SHOW_META_INFO = "ARG_META_INFO";

    /**
     * The storage root is read once when the class loads. INTERNAL_STORAGE is its path and is
     * shared by every instance; onCreate resets it with a trailing "/" so that prefix checks and
     * substring cuts line up with folder paths that also end in "/".
     */
    public static File EXTERNAL_DIR = Environment.getExternalStorageDirectory();
    private static String INTERNAL_STORAGE = EXTERNAL_DIR.getAbsolutePath();

    /**
     * Output extension, lower case and starting with "." after onCreate (for example ".mp3");
     * donePressed replaces it with the spinner choice.
     */
    private String mSuffix;

    /**
     * File name without extension; it defaults to the current time in milliseconds when no prefix
     * is given.
     */
    private String mPrefix;

    /**
     * Absolute target folder, which ends in "/" after onCreate, saveDirChanged or donePressed.
     */
    private String mTargetDir;

    private EditText mFileName;
    private Spinner mFormat;

    private TextView mDirectory;
    private TextView mChangeFolder;

    private TextView mCancel;
    private TextView mDone;

    private EditText mEdTitle;
    private EditText mEdArtist;
    private EditText mEdAlbum;

    private TextView mMoreOptions;
    
    private LinearLayout mMetaInfo;

    /**
     * Taken from ARG_SHOW_META_INFO; decides whether the link that reveals the tag fields is
     * shown.
     */
    private boolean mWithMetaInfo;

    private ExportCallBack mCallBack;

    /**
     * Creates the dialog with its arguments and shows it at once under a fixed tag; a theme of 0
     * selects R.style.FsdTheme.
     */
    public static ExportFileDialog show(FragmentManager fragmentManager, String targetDir, String
            defaultPrefix, @NonNull String suffix, int theme, boolean withMetaInfo, ExportCallBack callBack) {
        ExportFileDialog dialog = newInstance(targetDir, defaultPrefix, suffix, theme, withMetaInfo, callBack);
        dialog.show(fragmentManager, "Export Dialog");
        return dialog;
    }

    /**
     * Same as the full overload, with the tag fields enabled.
     */
    public static ExportFileDialog show(FragmentManager fragmentManager, String targetDir, String
            defaultPrefix, @NonNull String suffix, int theme, ExportCallBack callBack) {
        return show(fragmentManager, targetDir, defaultPrefix, suffix, theme, true, callBack);
    }

    private static ExportFileDialog newInstance(String targetDir, String defaultPrefix, @NonNull String suffix, int theme, boolean withMetaInfo, ExportCallBack callBack) {
        ExportFileDialog dialog = new ExportFileDialog();

        Bundle args = new Bundle();
        args.putString(ARG_SAVE_DIR_PATH, targetDir);
        args.putString(ARG_DEFAULT_PREFIX, defaultPrefix);
        args.putString(ARG_DEFAULT_SUFFIX, suffix);
        args.putBoolean(ARG_SHOW_META_INFO, withMetaInfo);
        dialog.setArguments(args);
        // The callback is kept only in the field, not in the arguments Bundle, so a dialog that
        // the framework recreates has none and closes at once. mCallBack may be null, and
        // donePressed checks for that.
        dialog.setCallBack(callBack);
        dialog.setStyle(STYLE_NO_TITLE, theme == 0 ? R.style.FsdTheme : theme);
        return dialog;
    }

    public void setCallBack(ExportCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated, the dialog has lost its callback and could not deliver the choice.
        if (savedInstanceState != null && mCallBack == null) dismiss();
        INTERNAL_STORAGE = EXTERNAL_DIR.getAbsolutePath();
        //check if the path contains "/" at the end
        if(!INTERNAL_STORAGE.endsWith("/"))
            INTERNAL_STORAGE += "/";

        Bundle args = getArguments();
        String saveDir = args.getString(ARG_SAVE_DIR_PATH);
        // mkdirs returns true only when it created the folder, so an existing folder falls to the
        // second test, which accepts it if it is a visible directory. An empty path, a failed
        // creation, or a hidden or non-directory path falls back to the storage root.
        if (!TextUtils.isEmpty(saveDir) && ((new File(saveDir).mkdirs()) || (new File(saveDir).exists() && new File(saveDir).isDirectory() && !new File(saveDir).isHidden()))) {
            mTargetDir = new File(saveDir).getAbsolutePath();
        } else {
            mTargetDir = INTERNAL_STORAGE;
        }

        // Fails fast on a missing, blank or one-character suffix: "MP3" passes and becomes ".mp3"
        // below, while "." throws.
        String format = args.getString(ARG_DEFAULT_SUFFIX);
        if(format == null || TextUtils.isEmpty(format.trim()))
            throw new IllegalArgumentException("Format should not be null");
        else if(format.length() <= 1)
            throw new IllegalArgumentException("Invalid format");
        else
            mSuffix = format.toLowerCase();

        mPrefix = args.getString(ARG_DEFAULT_PREFIX);
        //Add timestamp as a prefix if the mPrefix doesn't exist
        if(TextUtils.isEmpty(mPrefix))
            mPrefix = "" + new Date().getTime();

        //check if the saving path contains '/' at the end
        if(!mTargetDir.endsWith("/"))
            mTargetDir += "/";

        //check if the format contains '.'
        if(!mSuffix.startsWith("."))
            mSuffix = "." + mSuffix;

        mWithMetaInfo = args.getBoolean(ARG_SHOW_META_INFO);
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature must be requested before the dialog's content view is set, which
        // happens only after this method returns.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if(window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    // Keep the keyboard hidden initially and resize the dialog when it appears
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if(window != null) {
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Views are only looked up here; their text and listeners are set in fillTxtFields once
        // onViewCreated runs.
        View view = inflater.inflate(R.layout.fsd_export_file, container, false);

        //Set up file name
        mFileName = (EditText) view.findViewById(R.id.file_name);

        //Set up format
        mFormat = (Spinner) view.findViewById(R.id.format);
        // Format choices come from a string-array resource; fillTxtFields later selects the entry
        // equal to mSuffix.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter
                .createFromResource(getActivity(), R.array.audio_format,
                        android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mFormat.setAdapter(adapter);

        mDirectory = (TextView) view.findViewById(R.id.directory);

        mChangeFolder = (TextView) view.findViewById(R.id.change_folder);

        mCancel = (TextView) view.findViewById(R.id.cancel_action);

        mDone = (TextView) view.findViewById(R.id.done_action);

        mMetaInfo = (LinearLayout) view.findViewById(R.id.meta_info);

        mMoreOptions = (TextView) view.findViewById(R.id.more_options);

        mEdAlbum = (EditText) view.findViewById(R.id.ed_album);

        mEdArtist = (EditText) view.findViewById(R.id.ed_artist);

        mEdTitle = (EditText) view.findViewById(R.id.ed_title);

        mMoreOptions.setOnClickListener(new MoreOptionsClickListener());

        // The tag section starts hidden in every case. MoreOptionsClickListener reveals it, and
        // donePressed reads its fields whether they are shown or not, getting empty strings when
        // they are untouched.
        mMetaInfo.setVisibility(View.GONE);
        mMoreOptions.setVisibility(mWithMetaInfo? View.VISIBLE: View.GONE);

        // Runs before fillTxtFields, so the name field shows the adjusted prefix.
        genUniqueFileName();
        return view;
    }

    /**
     * Appends the smallest counter that makes prefix + counter + suffix free in the target folder.
     * For example, with "song" and ".mp3", if song.mp3 and song1.mp3 exist but song2.mp3 does not,
     * mPrefix becomes "song2"; if song.mp3 is free, nothing is added. Each call appends to mPrefix
     * itself.
     */
    private void genUniqueFileName() {
        String tempPrefix = mPrefix;
        String tempSuffix = mSuffix;
        String tempTarget = mTargetDir;
        String plus = "";
        int counter = 0;
        while(new File(tempTarget, tempPrefix + plus + tempSuffix).exists()) {
            plus = String.format(Locale.ENGLISH, "%d", ++counter);
        }
        mPrefix += plus;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fillTxtFields();
    }

    private void fillTxtFields() {
        String tempTarget = mTargetDir;
        // Folders under the storage root are shown relative to it: with root
        // "/storage/emulated/0/", the folder "/storage/emulated/0/Music/" is shown as "/Music/"
        // and the root itself as "/". Other folders are shown in full.
        if(mTargetDir.startsWith(INTERNAL_STORAGE)) {
            tempTarget = mTargetDir.substring(INTERNAL_STORAGE.length());
            if(!tempTarget.startsWith("/"))
                tempTarget = "/" + tempTarget;
        }
        mDirectory.setText(tempTarget);

        ArrayAdapter myAdap = (ArrayAdapter) mFormat.getAdapter();
        // getPosition looks for an entry equal to mSuffix by equals, so the dot and the letter
        // case both count.
        int spinnerPosition = myAdap.getPosition(mSuffix);
        mFormat.setSelection(spinnerPosition);

        mFileName.setText(mPrefix);

        // Listeners are attached only after the fields hold their first values.
        initActionsListener();
    }

    /**
     * Called from the folder picker. It adds a trailing "/" to the chosen folder and shows it the
     * same way fillTxtFields does, and donePressed relies on that form when it reads the folder
     * back from mDirectory.
     */
    private void saveDirChanged(File newSaveFile) {
        mTargetDir  = newSaveFile.getAbsolutePath();
        if(!mTargetDir.endsWith("/"))
            mTargetDir += "/";

        String tempTarget = mTargetDir;
        if(mTargetDir.startsWith(INTERNAL_STORAGE)) {
            tempTarget = mTargetDir.substring(INTERNAL_STORAGE.length());
            if(!tempTarget.startsWith("/"))
                tempTarget = "/" + tempTarget;
        }
        mDirectory.setText(tempTarget);
    }

    private void initActionsListener() {
        mChangeFolder.setOnClickListener(new ChangeFolderClickListener());

        mCancel.setOnClickListener(new CancelClickListener());

        mDone.setOnClickListener(new DoneClickListener());
    }

    /**
     * Rejects a name that contains any character in the list. Empty input counts as valid, but
     * donePressed replaces an empty name before calling this.
     */
    private boolean isValidName(String name) {
        if(TextUtils.isEmpty(name))
            return true;
        String[] forbidden = {"|", "/", "\\", "?", "*", "<", "\"", ":", ">"};
        for(String str : forbidden) {
            if(name.contains(str))
                return false;
        }
        return true;
    }

    /**
     * Reads the name, format and tags from the views, builds the OutFile and hands it to the
     * callback. An invalid name instead keeps the dialog open and shows a toast.
     */
    private void donePressed() {
        //get name
        mPrefix = mFileName.getText().toString().trim();
        if(TextUtils.isEmpty(mPrefix)) {
            mPrefix = "" + new Date().getTime();
        }
        if(isValidName(mPrefix)) {
            // The spinner text becomes the extension, used as is in the path.
            mSuffix = mFormat.getSelectedItem().toString().toLowerCase().trim();
            // A folder under the storage root is rebuilt from the displayed text, which is then
            // relative to the root and starts with "/". For example, "/Music/" becomes root +
            // "Music/". Any other folder is shown and kept in full.
            if (mTargetDir.startsWith(INTERNAL_STORAGE))
                mTargetDir = INTERNAL_STORAGE + mDirectory.getText().toString().substring(1);

            //Check if the final directory has "/"
            if(!mTargetDir.endsWith("/"))
                mTargetDir += "/";

            // The path is folder + name + extension, for example root + "Music/" + "song2" +
            // ".mp3"; the last argument is the name with its extension alone.
            OutFile outFile = new OutFile(mTargetDir + mPrefix + mSuffix, mEdTitle.getText().toString(), mEdArtist.getText().toString(), mEdAlbum.getText().toString(), mPrefix + mSuffix);
            if (mCallBack != null)
                mCallBack.onFileInfoSet(outFile, mSuffix.replace(".", ""));
            dismiss();
        } else {
            // The file contains an invalid character
            Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string
                    .sfd_invalid_file_name, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Receives the chosen file and its format without dots; donePressed calls it just before
     * dismissing.
     */
    public interface ExportCallBack {
        void onFileInfoSet(OutFile outFile, String outputFormat);
    }

    class DoneClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            donePressed();
        }
    }

    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    }

    class ChangeFolderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opens the folder picker over this dialog; its selection comes back through
            // DirectorySelectionCallback into saveDirChanged.
            ExplorerDialog.show(getFragmentManager(), null, 0, new DirectorySelectionCallback());
        }

        class DirectorySelectionCallback implements ExplorerDialog.DirectorySelectionCallBack {
            @Override
            public void onSelectedDir(File saveFile) {
                saveDirChanged(saveFile);
            }
        }
    }

    class MoreOptionsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Works one way: once shown, the tag section stays open until the dialog closes.
            mMetaInfo.setVisibility(View.VISIBLE);
            mMoreOptions.setVisibility(View.GONE);
        }
    }
}
