/*
 * Takes an audio file from the launching intent's data and probes it through FMCUtils. When the
 * file has an audio stream, it is recorded as a Music and both seek bars are set to span its
 * length. Both bars share one listener that rewrites the start and end labels on every change. A
 * cut is refused until probing has succeeded, and while the end is not after the start. Otherwise
 * ExportFileDialog picks the output, and an ffmpeg command goes to ConverterActivity, whose result
 * closes this screen. A failed probe shows a dialog that closes the screen when dismissed.
 */
package com.dalverio.mp3cutterjoiner.cutter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalverio.mp3cutterjoiner.MainActivity;
import com.dalverio.mp3cutterjoiner.R;
import com.dalverio.mp3cutterjoiner.ToolBarActivity;
import com.dalverio.mp3cutterjoiner.dialog.ExportFileDialog;
import com.dalverio.mp3cutterjoiner.dialog.OutFile;
import com.dalverio.mp3cutterjoiner.ffmpeg.ClipItem;
import com.dalverio.mp3cutterjoiner.ffmpeg.Command;
import com.dalverio.mp3cutterjoiner.merger.ConverterActivity;
import com.dalverio.mp3cutterjoiner.music.Music;
import com.dalverio.mp3cutterjoiner.utils.AppUtils;
import com.dalverio.mp3cutterjoiner.utils.FMCUtils;

import java.io.File;
import java.util.Locale;

/**
 * Cuts the part between a chosen start and end out of an audio file and saves it as mp3 through
 * the converter activity. The seek bars count milliseconds.
 */
public class AudioCutterActivity extends ToolBarActivity {

    /**
     * Ties the converter's result to this request in onActivityResult; both places use this
     * constant.
     */
    private static final int REQUEST_CODE_CONVERT = 100;
    /**
     * Hours down to milliseconds, used for the duration, start and end labels.
     */
    private static final String TIME_PATTERN = "HH:mm:ss.SSS";

    /**
     * Stays null until probing finds an audio stream, and cutClicked does nothing while it is
     * null.
     */
    private Music mMusic;

    TextView mTitle;
    TextView mDuration;
    TextView mStartTime;
    TextView mEndTime;
    SeekBar mStart;
    SeekBar mEnd;

    private AlertDialog mErrorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_cutter);
        mTitle = findViewById(R.id.tv_title);
        mDuration = findViewById(R.id.tv_duration);
        mStartTime = findViewById(R.id.tv_start);
        mEndTime = findViewById(R.id.tv_end);
        mStart = findViewById(R.id.sb_start);
        mEnd = findViewById(R.id.sb_end);

        SeekBar.OnSeekBarChangeListener timeShower = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showTimes();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        mStart.setOnSeekBarChangeListener(timeShower);
        mEnd.setOnSeekBarChangeListener(timeShower);
        findViewById(R.id.btn_cut).setOnClickListener(v -> cutClicked());
        // Fills both labels before any bar has moved.
        showTimes();

        // The file to cut comes as the intent's data string; without one, nothing loads and the
        // cut button stays inert.
        String path = getIntent().getDataString();
        if (!TextUtils.isEmpty(path)) {
            getAudioInfo(path);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void getAudioInfo(final String path) {
        FMCUtils.getFileInfo(this, path, new FMCUtils.FileInfoListener() {
            @Override
            public void onFinished(ClipItem item) {
                // A file with no audio stream can't be cut, so the screen reports it and closes.
                if (item.audioCodec != null) {
                    mMusic = new Music();
                    mMusic.setPath(path);
                    mMusic.setName(AppUtils.retrieveMediaTitle(AudioCutterActivity.this, path));
                    // The probe's duration is in milliseconds, the same unit the bars and the
                    // ffmpeg times use.
                    mMusic.setDuration(item.durationInMilli);

                    mTitle.setText(mMusic.getName());
                    mDuration.setText(AppUtils.formatTime(TIME_PATTERN, mMusic.getDuration()));
                    // Both bars span the whole file; the int cast keeps the range exact up to
                    // Integer.MAX_VALUE ms, about 24.8 days.
                    mStart.setMax((int) mMusic.getDuration());
                    mEnd.setMax((int) mMusic.getDuration());
                    // The end starts at the file's end, so an untouched cut covers the whole file;
                    // setProgress also fires the shared listener, which updates the end label.
                    mEnd.setProgress((int) mMusic.getDuration());
                } else {
                    showFailedMessageDialog(getString(R.string.read_file_failed));
                }
            }

            @Override
            public void onError() {
                showFailedMessageDialog(getString(R.string.read_file_failed));
            }
        });
    }

    private void showTimes() {
        // The labels are built from the bars' current progress, so they match the bars after every
        // change.
        mStartTime.setText(getString(R.string.start) + " " + AppUtils.formatTime(TIME_PATTERN, mStart.getProgress()));
        mEndTime.setText(getString(R.string.end) + " " + AppUtils.formatTime(TIME_PATTERN, mEnd.getProgress()));
    }

    /**
     * An end that is not after the start is refused with a toast.
     */
    private void cutClicked() {
        if (mMusic == null) {
            return;
        }
        // Both bar positions are milliseconds into the file.
        final long start = mStart.getProgress();
        final long end = mEnd.getProgress();
        if (end <= start) {
            Toast.makeText(this, R.string.end_after_start, Toast.LENGTH_SHORT).show();
            return;
        }
        // The output name is the track's name, a dash, then the saved_file_prefix string, and the
        // dialog is offered mp3 as the format.
        String saveFolder = new File(ExportFileDialog.EXTERNAL_DIR, "/Mp3Cutter/AudioCutter").getPath();
        String fileName = mMusic.getName() + "-" + getString(R.string.saved_file_prefix);
        // start and end are captured here, so moving the bars while the dialog is open doesn't
        // change the cut.
        ExportFileDialog.show(getFragmentManager(), saveFolder, fileName, "mp3", 0,
                (outFile, format) -> startCut(outFile, start, end));
    }

    private void startCut(OutFile outFile, long start, long end) {
        Intent intent = ConverterActivity.getStartIntent(this, MainActivity.class,
                buildCommand(outFile, start, end), outFile.path, end - start,
                getString(R.string.processing), R.drawable.ic_notification,
                getString(R.string.large_native_unit_id));
        startActivityForResult(intent, REQUEST_CODE_CONVERT);
    }

    /**
     * -ss before -i seeks the input; -t then limits the output to the cut's length.
     */
    private Command buildCommand(OutFile outFile, long start, long end) {
        Command.Builder builder = new Command.Builder();
        builder.addOption("-y");
        builder.addCommand("-ss", seconds(start));
        builder.addCommand("-i", mMusic.getPath());
        // -t takes a length, not an end time; start 10000 and end 15000 give -ss 10.000 and -t
        // 5.000.
        builder.addCommand("-t", seconds(end - start));
        builder.addCommand("-acodec", "libmp3lame");
        // Drops the input's own metadata, so only the three tags set next reach the output.
        builder.addCommand("-map_metadata", "-1");
        builder.addCommand("-metadata", "title=" + outFile.title);
        builder.addCommand("-metadata", "artist=" + outFile.artist);
        builder.addCommand("-metadata", "album=" + outFile.album);
        // The output path goes last; the -y added first lets ffmpeg overwrite a file already at
        // that path.
        builder.addValue(outFile.path);
        return builder.build();
    }

    private static String seconds(long millis) {
        // Locale.US keeps a dot as the decimal separator whatever the device locale, so 1500
        // becomes 1.500 and never 1,500.
        return String.format(Locale.US, "%.3f", millis / 1000.0);
    }

    private void showFailedMessageDialog(final String message) {
        // Posted to the UI thread because the probe's callbacks can arrive on another thread.
        runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(AudioCutterActivity.this, R.style.customAlert);
            builder.setMessage(message).setPositiveButton("OK", (dialog, which) -> finish()).setCancelable(true);
            mErrorDialog = builder.create();
            // Dismissal by the OK button or by cancelling both end the screen, so there is no way
            // to stay on a file that could not be read.
            mErrorDialog.setOnDismissListener((DialogInterface dialog) -> finish());
            // Skips showing when the activity is already finishing and can no longer host a
            // window.
            if (!isFinishing()) {
                mErrorDialog.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog that is still open so it doesn't outlive the activity's window.
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
        }
    }

    /**
     * Any result from the converter closes this screen, as in the other tools.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CONVERT) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the slide-out animation once the default back handling has started finishing.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }
}
