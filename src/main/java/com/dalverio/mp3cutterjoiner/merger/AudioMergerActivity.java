/*
 * Screen where the user builds an ordered list of audio files and merges them into one file. Files
 * come from the launching intent's data or from ListAudioActivity through onActivityResult. Each
 * one is probed by FMCUtils.getFileInfo, turned into a Music item and appended to the list
 * adapter, which supports swipe-to-dismiss and drag reordering. The merge button asks for output
 * details through ExportFileDialog, then buildCommand turns the adapter's list into an ffmpeg
 * concat command that ConverterActivity runs, and returning from it finishes this screen. A banner
 * and an interstitial ad are loaded on creation, and the interstitial is shown on every second
 * merge tap.
 */
package com.dalverio.mp3cutterjoiner.merger;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.dalverio.mp3cutterjoiner.utils.FileUtils;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.DismissableManager;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.dalverio.mp3cutterjoiner.Category;
import com.dalverio.mp3cutterjoiner.MainActivity;
import com.dalverio.mp3cutterjoiner.R;
import com.dalverio.mp3cutterjoiner.audio_list.ListAudioActivity;
import com.dalverio.mp3cutterjoiner.cutter.AudioMergerListAdapter;
import com.dalverio.mp3cutterjoiner.dialog.ExportFileDialog;
import com.dalverio.mp3cutterjoiner.dialog.OutFile;
import com.dalverio.mp3cutterjoiner.ffmpeg.ClipItem;
import com.dalverio.mp3cutterjoiner.ffmpeg.Command;
import com.dalverio.mp3cutterjoiner.music.Music;
import com.dalverio.mp3cutterjoiner.utils.AppUtils;
import com.dalverio.mp3cutterjoiner.utils.FMCUtils;

import java.io.File;
import java.util.HashMap;

public class AudioMergerActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code for the audio picker, kept apart from REQUEST_CODE_CONVERT so onActivityResult
     * can tell the two returns apart.
     */
    private static final int FETCH_AUDIO_CODE = 300;

    private AudioMergerListAdapter mDListAdapter;
    DynamicListView mDList;
    LinearLayout mMerge;

    AdView adView;

    /**
     * Holds the latest error dialog so onDestroy can dismiss it.
     */
    private AlertDialog mErrorDialog;
    public static final int REQUEST_CODE_CONVERT =  301;

    InterstitialAd interstitial;
    /**
     * Preference key for the persisted merge-tap counter read by showInterstitial.
     */
    public static String INTERSTITIAL_ADD = "INTERSTITIAL_KEY";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_merge_list);
        mDList = (DynamicListView) findViewById(R.id.d_list);
        mMerge = (LinearLayout) findViewById(R.id.btn_merge);
        // The list must be set up first, because handleIntent leads to getAudioInfo, which adds
        // items to mDListAdapter.
        setupDynamicList();
        handleIntent();


        // Any failure in ad setup is swallowed so the screen still works without ads; if the
        // banner fails, createInterstitial is skipped and interstitial stays null, which
        // displayInterstitial checks.
        try {

            adView = new AdView(this, getString(R.string.fb_banner_id), AdSize.BANNER_HEIGHT_50);

            LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
            adContainer.addView(adView);

            adView.loadAd();
            createInterstitial();
        } catch (Exception e) {
       }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    /**
     * Treats the action bar's Up button as Back, so the slide animation in onBackPressed applies
     * to both.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }
    /**
     * Preloads the file passed as the launching intent's data; when there is none, the list starts
     * empty.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        String path = intent.getDataString();

        if (!TextUtils.isEmpty(path)) {
           getAudioInfo(path);
       }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         // Only a successful pick with data adds a file. Any return from the converter finishes
         // this screen whatever its result code, and a cancelled pick falls through to super.
         if (resultCode == RESULT_OK && requestCode == FETCH_AUDIO_CODE && data != null) {
             String mediaUri = data.getDataString();
             getAudioInfo(mediaUri);
         } else if (requestCode == REQUEST_CODE_CONVERT) {
           finish();
         } else {
             super.onActivityResult(requestCode, resultCode, data);
         }
    }

    private void setupDynamicList() {
        // The footer holds the add_item button and sits after the last audio row.
        View footerView = LayoutInflater.from(AudioMergerActivity.this).inflate(R.layout.d_list_footer, null);
        mDList.addFooterView(footerView);
        mMerge.setOnClickListener(AudioMergerActivity.this);
        footerView.findViewById(R.id.add_item).setOnClickListener(new AddItemClickListener());

        mDListAdapter = new AudioMergerListAdapter(AudioMergerActivity.this);
        mDList.setAdapter(mDListAdapter);
        // Rows can be swiped away and dragged; DismissableChecker keeps the footer from being
        // swiped.
        mDList.enableSwipeToDismiss(new DismissCallback());
        mDList.setDismissableManager(new DismissableChecker());
        mDList.enableDragAndDrop();
        mDList.setOnItemLongClickListener(new ItemLongClickListener());
        mDList.setOnItemClickListener(new ItemClickListener());
    }


    /**
     * Probes the file in the background; only a file that reports an audio codec becomes a Music
     * item, and anything else shows the read-failed dialog.
     */
    private void getAudioInfo(String path) {
        FMCUtils.getFileInfo(AudioMergerActivity.this, path, new FMCUtils.FileInfoListener() {
            @Override
            public void onFinished(final ClipItem clipItem) {
                if (clipItem.audioCodec != null) {
                    Music music = new Music();
                    music.setPath(path);
                    music.setName(AppUtils.retrieveMediaTitle(AudioMergerActivity.this, path));
                    music.setAudioBitrate(clipItem.audioBitrate);
                    music.setAudioCodec(clipItem.audioCodec);
                    music.setDuration(clipItem.durationInMilli);
                    music.setDurationStr(clipItem.duration);
                    // Drops the first character, for example ".mp3" becomes "mp3"; a result of one
                    // character or less is kept as it is.
                    String file_ext = FileUtils.getExtension(clipItem.path);
                    if (!TextUtils.isEmpty(file_ext) && file_ext.length() > 1) {
                        file_ext = file_ext.substring(1);
                    }
                    music.setFormat(file_ext);

                    // The album id is looked up by matching MediaStore's DATA column to the path.
                    // It stays -1 when the query fails or finds no row, because getInt on an empty
                    // cursor throws and the catch keeps the default.
                    long albumId = -1;
                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media.ALBUM_ID}, MediaStore.Audio.Media.DATA + "=?", new String[]{music.getPath()}, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            albumId = cursor.getInt(0);
                            cursor.close();
                        }
                    } catch (Exception e) {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    music.setAlbumId(albumId);
                    mDListAdapter.addItem(music);
                } else {
                    showFailedMessageDialog(getString(R.string.read_file_failed), false);
                }
            }

            @Override
            public void onError() {
                showFailedMessageDialog(getString(R.string.read_file_failed), false);
            }
        });
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-runs the adapter's filter each time the screen comes back to the foreground, for
        // example after the picker closes.
        if (mDListAdapter != null) {
            mDListAdapter.filter();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that may still be showing, so its window does not outlive the
        // activity.
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
        }
        if (adView != null) adView.destroy();
        if (interstitial != null) interstitial.destroy();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_item:
                pickAudioFile();
                break;
            case R.id.btn_merge: {
                // The ad counter advances on every merge tap, even when the merge is then refused.
                showInterstitial();
                if (mDListAdapter.getList() == null) {
                    return;
                }

                // A merge needs at least two files; with one file in the list the user only gets a
                // toast.
                if (mDListAdapter.getCount() < 2) {
                    Toast.makeText(getApplicationContext(), getString(R.string.choose_files_to_merge), Toast.LENGTH_LONG).show();
                    return;
                }
                showSaveDialog();
            }
            break;
            default:
                break;
        }
    }

    private void showSaveDialog() {
        // Offers a default folder, a name prefix and m4a as the format; ExportCallback receives
        // the user's choice and starts the merge.
        String saveFolder = new File(ExportFileDialog.EXTERNAL_DIR, "/Mp3Cutter/AudioMergerActivity").getPath();
        ExportFileDialog.show(
                getFragmentManager(),
                saveFolder,
                "AUD-" + getString(R.string.saved_file_prefix),
                "m4a",
                0,
                new ExportCallback());
    }

    private void merge(OutFile file, String codec) {
        Class tClass = MainActivity.class;
        float duration = getTotalDuration();

        // The sum of the item durations, for example 3000 + 4500 = 7500, is passed to
        // ConverterActivity as the expected length of the job.
        long durationS = Math.round(Math.ceil(duration));
        String message = getString(R.string.merging);

        startActivityForResult(ConverterActivity.getStartIntent(
                this,
                tClass,
                buildCommand(file, codec),
                file.path,
                durationS,
                message,
                R.drawable.ic_notification,
                getString(R.string.large_native_unit_id)),
                REQUEST_CODE_CONVERT);
    }

    /**
     * Maps an output format name to the ffmpeg encoder to use; a format missing from the map gives
     * null from get.
     */
    static class FormatMapping extends HashMap<String, String> {
        FormatMapping() {
            put("aac", "libfdk_aac");
            put("m4a", "libfdk_aac");
            put("mp3", "libmp3lame");
            put("amr", "amr_nb");
            put("3gp", "amr_nb");
            put("ogg", "libvorbis");
            put("flac", "flac");
            put("wav", "pcm_s16le");
        }
    }


    /**
     * Builds the arguments -y, then one -i per file, the concat filter, audio-only output with the
     * mapped codec, fresh metadata, and finally the output path.
     */
    private Command buildCommand(OutFile file, String codec) {
        FormatMapping formatMapping = new FormatMapping();
        Command.Builder builder = new Command.Builder();
        builder.addOption("-y");
        // add inputs
        for (Music music : mDListAdapter.getList()) {
            builder.addCommand("-i", music.getPath());
        }

        // add filter
        builder.addCommand("-filter_complex", "concat=n=" + mDListAdapter.getCount() + ":v=0:a=1[out]");
        builder.addCommand("-map", "[out]");


        builder.addOption("-vn");
        // add codec
        builder.addCommand("-acodec", formatMapping.get(codec));

        builder.addCommand("-preset", "veryfast");

        // Drops metadata copied from the inputs, so only the title, artist and album set below are
        // written.
        builder.addCommand("-map_metadata", "-1");
        // add metadata
        builder.addCommand("-metadata", "title=" + file.title);
        builder.addCommand("-metadata", "artist=" + file.artist);
        builder.addCommand("-metadata", "album=" + file.album);

        // The output path goes last, where ffmpeg expects the output file.
        builder.addValue(file.path);

        return builder.build();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Adds up the item durations, skipping null entries; an empty list gives 0.
     */
    private long getTotalDuration() {
        long duration = 0;
        for (Music item : mDListAdapter.getList()) {
            if (item != null) {
                duration += item.getDuration();
            }
        }
        return duration;
    }

    /**
     * Opens ListAudioActivity in pick mode; the chosen file returns to onActivityResult under
     * FETCH_AUDIO_CODE.
     */
    private void pickAudioFile() {
        Intent intent = new Intent(AudioMergerActivity.this, ListAudioActivity.class);
        intent.putExtra(ListAudioActivity.GET_CONTENT_ACTION, true);
        intent.putExtra("category", Category.FETCH_DATA.name());
        startActivityForResult(intent, FETCH_AUDIO_CODE);
    }


    class DismissCallback implements OnDismissCallback {
        @Override
        public void onDismiss(@NonNull final ViewGroup listView, @NonNull final int[] reverseSortedPositions) {
            // Positions arrive highest first, so each removal leaves the lower positions still
            // valid.
            for (int position : reverseSortedPositions) {
                mDListAdapter.remove(position);
            }
        }
    }

    class DismissableChecker implements DismissableManager {

        @Override
        public boolean isDismissable(final long itemId, final int position) {
            // Positions at or beyond getCount belong to the footer, which must not be swiped away.
            return (position < mDListAdapter.getCount());
        }

    }

    class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // A long press starts dragging the row, and returning true consumes the event so no
            // click follows.
            if (parent != null) {
                mDList.startDragging(position);
            }
            return true;
        }
    }

    class AddItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pickAudioFile();
        }
    }


    class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         }
    }

    /**
     * Posted to the UI thread so it can be called from the file-probe callbacks. When finish is
     * true, both OK and any other dismissal close the activity, and the dialog is not shown at all
     * if the activity is already finishing.
     */
    private void showFailedMessageDialog(final String message, final boolean finish) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(AudioMergerActivity.this);
                builder.setMessage(message)
                        .setPositiveButton("Ok", new PositiveClickListener())
                        .setCancelable(true);
                mErrorDialog = builder.create();
                mErrorDialog.setOnDismissListener(new DismissListener());
                if (!isFinishing()) {
                    mErrorDialog.show();
                }
            }

            class PositiveClickListener implements DialogInterface.OnClickListener {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (finish) {
                        finish();
                    }
                }
            }

            class DismissListener implements DialogInterface.OnDismissListener {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (finish) {
                        finish();
                    }
                }
            }
        });
    }

    class ExportCallback implements ExportFileDialog.ExportCallBack {
        @Override
        public void onFileInfoSet(OutFile file, String codec) {
            merge(file, codec);

        }


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays a slide-out animation as the screen closes.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    public void createInterstitial() {
        interstitial = new InterstitialAd(this, getString(R.string.fb_interstitial_id));
        interstitial.loadAd();
    }

    /**
     * Shows the ad only if it has finished loading; otherwise the tap passes without an ad.
     */
    public void displayInterstitial() {
        if (interstitial != null && interstitial.isAdLoaded()) {
            interstitial.show();
        }
    }

    /**
     * The counter persists across sessions: taps give levels 1, 2, 3, 4, and the ad is attempted
     * only on the even ones, 2 and 4.
     */
    public void showInterstitial() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int level = settings.getInt(INTERSTITIAL_ADD, 0);
        SharedPreferences.Editor editor = settings.edit();
        level++;
        Log.i("LEVEL", "" + level);
        editor.putInt(INTERSTITIAL_ADD, level);
        editor.apply();
        if (level % 2 == 0) {
            displayInterstitial();
        }
    }

}
