/*
 * A folder picker dialog that lists only the visible subdirectories of the current directory,
 * starting at external storage unless a usable initial path is given. Tapping a row moves into
 * that folder. The back row or the Back key moves up to the storage root, and at the root the Back
 * key closes the dialog. Every move changes mCurrentDirectory and then calls refreshList, which
 * first checks storage permission and, if it is missing, requests it and waits for the
 * STORAGE_REQUEST result. Select passes the current directory to the callback and closes. The add
 * icon asks for a name, then creates that subfolder or enters it if it already exists.
 */
package com.dalverio.mp3cutterjoiner.dialog;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalverio.mp3cutterjoiner.R;
import com.dalverio.mp3cutterjoiner.utils.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExplorerDialog extends DialogFragment {

    public static final String ARGS_INIT_DIRECTORY = "ARGS_INIT_DIRECTORY";
    private static final String READ_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final int STORAGE_REQUEST = 1;
    /**
     * Read once when the class loads. The same path is both the top boundary for navigation and
     * the fallback start.
     */
    private static final String ROOT_INITIAL_DIRECTORY = Environment.getExternalStorageDirectory().getPath();

    private static final String DEFAULT_INITIAL_DIRECTORY = ROOT_INITIAL_DIRECTORY;
    private static final String[] PERMISSIONS_STORAGE = {
            READ_STORAGE_PERMISSION,
            WRITE_STORAGE_PERMISSION
    };

    LinearLayout mBack;
    ImageView mBackIcon;
    TextView mFolderName;
    ImageView mAddFolder;
    ListView mList;
    TextView mCancel;
    TextView mSelect;

    private FileExplorerAdapter mAdapter;
    private DirectorySelectionCallBack mCallBack;

    /**
     * The default applies until onCreate accepts the initial-directory argument.
     */
    private File mCurrentDirectory = new File(DEFAULT_INITIAL_DIRECTORY);

    public static ExplorerDialog show(final FragmentManager fragmentManager,
                                      final String initialDirectory, final int themeResource,
                                      DirectorySelectionCallBack callback) {
        if (fragmentManager == null) {
            throw new IllegalArgumentException("fragmentManager should not be null");
        }
        // The callback lives only in a field, not in the arguments. If the framework recreates the
        // fragment, it is lost unless the host implements the interface, and the dialog closes.
        final ExplorerDialog dialog = ExplorerDialog.newInstance(initialDirectory, themeResource, callback);
        dialog.show(fragmentManager, "Select Folder");
        return dialog;
    }

    private static ExplorerDialog newInstance(final String initialDirectory, final int themeResource,
                                              DirectorySelectionCallBack callback) {
        final ExplorerDialog dialog = new ExplorerDialog();
        final Bundle args = new Bundle();
        args.putString(ARGS_INIT_DIRECTORY, initialDirectory);
        dialog.setArguments(args);
        dialog.setCallBack(callback);
        // A theme of 0 means use the library's DsdTheme style.
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, themeResource == 0 ? R.style.DsdTheme : themeResource);
        return dialog;
    }

    public void setCallBack(DirectorySelectionCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // onAttach runs after newInstance has set the callback, so a host activity that implements
        // the interface replaces any callback passed to show.
        if (context != null && context instanceof DirectorySelectionCallBack) {
            mCallBack = (DirectorySelectionCallBack) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallBack = null;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated without a callback, the dialog could not deliver the choice.
        if (savedInstanceState != null && mCallBack == null) dismiss();
        final Bundle args = getArguments();
        if (args != null) {
            final String path = args.getString(ARGS_INIT_DIRECTORY);
            if (!TextUtils.isEmpty(path)) {
                final File file = new File(path);

                // The argument is used only if it exists, is a directory and is not hidden.
                // Otherwise the dialog opens at the storage root.
                if (file.exists() && file.isDirectory() && !file.isHidden()) {
                    mCurrentDirectory = new File(path);
                }
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.dsd_directory_explorer, container, false);

        mBack = (LinearLayout) rootView.findViewById(R.id.back);
        mBackIcon = (ImageView) rootView.findViewById(R.id.ic_back);
        mFolderName = (TextView) rootView.findViewById(R.id.folder_name);
        mAddFolder = (ImageView) rootView.findViewById(R.id.add_folder);
        mList = (ListView) rootView.findViewById(R.id.list);
        mCancel = (TextView) rootView.findViewById(R.id.cancel);
        mSelect = (TextView) rootView.findViewById(R.id.select);

        return rootView;
    }

    /**
     * Runs from onViewCreated, after onCreateView has found the views. The adapter starts with a
     * null list, which shows zero rows until refreshList fills it.
     */
    private void init() {

        mAdapter = new FileExplorerAdapter(getActivity(), null);
        mList.setAdapter(mAdapter);
        mList.setDivider(new ColorDrawable(Color.parseColor("#d7d3d3")));
        mList.setDividerHeight(1);
        mList.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        mList.setOnItemClickListener(mOnFolderClicked);

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the root, or when there is no parent, the click does nothing.
                if (!isRootReached()) {

                    final File parent = mCurrentDirectory.getParentFile();
                    if (parent != null) {
                        mCurrentDirectory = parent;
                        refreshList();
                    }
                }
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExplorerDialog.this.dismiss();
            }
        });

        mSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no callback the dialog still closes, and the choice is simply not reported.
                if (mCallBack != null) {
                    mCallBack.onSelectedDir(mCurrentDirectory);
                }
                ExplorerDialog.this.dismiss();
            }
        });

        mAddFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showAddDirDialog();
            }
        });

        // Only the key-up of Back is consumed. Returning true keeps the dialog's own cancel from
        // running, so the key moves up one level instead.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(final DialogInterface dialog, final int keyCode,
                                 final KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    onBackPressed();
                    return true;
                }
                return false;
            }
        });

        refreshList();
    }

    private final AdapterView.OnItemClickListener mOnFolderClicked =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view,
                                        final int position, final long id) {
                    // The rows hold the File objects that refreshList put into the adapter, so the
                    // cast gives the tapped subdirectory.
                    mCurrentDirectory = (File) mAdapter.getItem(position);
                    refreshList();
                }
            };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        init();
    }

    /**
     * Returns false right after sending the request. The caller skips the listing, and it is
     * retried when the permission result arrives.
     */
    boolean checkAndGrantStoragePermission() {

        if (PermissionUtils.hasSelfPermissions(getActivity(), PERMISSIONS_STORAGE)) {
            return true;
        }

        PermissionUtils.requestPermissions(getActivity(), PERMISSIONS_STORAGE, STORAGE_REQUEST);
        return false;
    }

    /**
     * Reuses the back row's click handler so the key and the row follow the same rules.
     */
    public void onBackPressed() {
        if (isRootReached()) {
            this.dismiss();
        } else {
            mBack.callOnClick();
        }
    }

    private void refreshList() {
        if (checkAndGrantStoragePermission()) {
            final List<File> filesList = new ArrayList<>();

            // At the root the back icon is hidden and the click sound is muted, because the row
            // does nothing there.
            if (isRootReached()) {
                mBackIcon.setVisibility(View.GONE);
                mBack.setSoundEffectsEnabled(false);
            } else {
                mBackIcon.setVisibility(View.VISIBLE);
                mBack.setSoundEffectsEnabled(true);
            }

            mFolderName.setText(mCurrentDirectory.getName());

            // A missing current path is created along with its parents before listing. If mkdirs
            // fails, listFiles returns null and the recovery below takes over.
            if (!mCurrentDirectory.exists() || !mCurrentDirectory.isDirectory()) {
                mCurrentDirectory.mkdirs();
            }

            final File[] files = mCurrentDirectory.listFiles();
            // listFiles gives null when the path cannot be listed. A missing, hidden or
            // non-directory path moves up to its parent, or to the default when there is none, and
            // then the listing retries. A directory that stays unlistable, or the root, shows an
            // empty list.
            if (files == null) {
                if (!mCurrentDirectory.exists() || !mCurrentDirectory.isDirectory() || mCurrentDirectory.isHidden()) {
                    if (!isRootReached()) {
                        mCurrentDirectory = mCurrentDirectory.getParentFile();
                        if (mCurrentDirectory == null) {
                            mCurrentDirectory = new File(DEFAULT_INITIAL_DIRECTORY);
                        }
                        refreshList();
                        return;
                    }
                }
                mAdapter.changeList(filesList);
                return;
            }
            // Plain files and hidden folders are skipped. Entries keep the order listFiles returns
            // and are not sorted.
            for (final File file : files) {
                if (file.isDirectory() && !file.isHidden()) {
                    filesList.add(file);
                }
            }
            mAdapter.changeList(filesList);
        }
    }

    private boolean isRootReached() {
        // Compares path strings, not canonical paths. For example, the dialog counts as at the
        // root only when the current path's string equals the storage root's path.
        return mCurrentDirectory.getPath().equals(new File(DEFAULT_INITIAL_DIRECTORY).getPath());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume: the width wraps the content and the height fills the screen.
        final Window window = getDialog().getWindow();
        if (window != null) {
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();
        if (window != null) {
            // requestFeature must be called before content is set, and onCreateDialog runs before
            // any content is added.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    private void showAddDirDialog() {
        // Inflated with no parent because the AlertDialog attaches it as its own view.
        final EditText editText = (EditText) getActivity().getLayoutInflater().inflate(R.layout.dsd_create_folder_edittext, null, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setBackgroundTintList(ContextCompat.getColorStateList(getActivity(), R.color.dsd_ColorAccent));
        }
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DsdTheme).setView(editText)
                .setTitle(getActivity().getString(R.string.dsd_folder_name))
                .setPositiveButton(R.string.dsd_create, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed first, so "  Music " is handled as "Music".
                        validateNewFolderCreation(editText.getText().toString().trim());
                    }
                })
                .setNegativeButton("No", null)
                .create();
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard validates the name and closes the prompt itself,
                // the same result as the Create button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateNewFolderCreation(editText.getText().toString().trim());
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    return true;
                }
                return false;
            }
        });
        final Window window = dialog.getWindow();
        if (window != null) {
            // The keyboard opens as soon as the prompt appears, and the window is not resized to
            // make room for it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        dialog.show();
    }

    private void validateNewFolderCreation(final String folderName) {
        // The toast is built with no text and shown only after an error message is set. An empty
        // name closes the prompt with no feedback.
        final Toast toast = Toast.makeText(getActivity().getApplicationContext(), null, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);

        if (!TextUtils.isEmpty(folderName)) {
            if (isFilenameValid(folderName)) {
                final File folderFile = new File(mCurrentDirectory, folderName);

                // An existing visible folder is entered rather than created. For example, typing
                // "Music" when Music already exists just moves into it.
                if (folderFile.exists() && folderFile.isDirectory() && !folderFile.isHidden()) {
                    mCurrentDirectory = folderFile;
                    refreshList();
                    return;
                } else if (folderFile.mkdirs()) {
                    mCurrentDirectory = folderFile;
                    refreshList();
                    return;
                } else {
                    toast.setText(getActivity().getString(R.string.dsd_folder_not_created));
                }
            } else {
                toast.setText(getActivity().getString(R.string.dsd_invalid_folder_name));
            }
            toast.show();
        }
    }

    /**
     * Rejects any name containing one of nine characters. For example, "a:b" is invalid and "My
     * Songs" is valid. An empty name counts as valid, but the only caller never passes one.
     */
    private boolean isFilenameValid(final String filename) {
        if (TextUtils.isEmpty(filename)) return true;
        String[] invalidFileNameChars = {"|", "/", "\\", "?", "*", "<", "\"", ":", ">"};
        for (String invalidFileNameChar : invalidFileNameChars) {
            if (filename.contains(invalidFileNameChar)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case STORAGE_REQUEST:
                // A grant lists the current directory. A denial closes the dialog, since nothing
                // can be shown.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    refreshList();
                } else {
                    dismiss();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Receives the directory that was current when Select was tapped.
     */
    public interface DirectorySelectionCallBack {
        void onSelectedDir(File directory);
    }
}
