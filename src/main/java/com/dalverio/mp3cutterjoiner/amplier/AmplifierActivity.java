/*
 * Lets the user choose a volume gain for one audio file, hear a short rendered preview of it, and
 * then export the whole file at that gain. onCreate takes the file's path from the launching
 * intent and fetches its stream info asynchronously; once the info arrives, the player is pointed
 * at the original track. Releasing the dial at a new gain, or pressing the 10% or 800% preset,
 * calls startPreview, which renders the first seconds at mGain into a private temp file on a
 * worker thread. mPreviewShellCallback counts finished runs and plays the temp file only after the
 * newest run succeeds. The amplify button opens an export dialog whose result becomes a full
 * conversion command handed to ConverterActivity, after which this screen closes; banner and
 * interstitial ads are shown alongside.
 */
package com.dalverio.mp3cutterjoiner.amplier;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.dalverio.mp3cutterjoiner.utils.FileUtils;
import com.dalverio.mp3cutterjoiner.MainActivity;
import com.dalverio.mp3cutterjoiner.R;
import com.dalverio.mp3cutterjoiner.dialog.ExportFileDialog;
import com.dalverio.mp3cutterjoiner.dialog.OutFile;
import com.dalverio.mp3cutterjoiner.ffmpeg.ClipItem;
import com.dalverio.mp3cutterjoiner.ffmpeg.Command;
import com.dalverio.mp3cutterjoiner.ffmpeg.ShellUtils;
import com.dalverio.mp3cutterjoiner.merger.ConverterActivity;
import com.dalverio.mp3cutterjoiner.music.Music;
import com.dalverio.mp3cutterjoiner.utils.AppUtils;
import com.dalverio.mp3cutterjoiner.utils.FMCUtils;

import java.io.File;
import java.util.Locale;

public class AmplifierActivity extends AppCompatActivity implements View.OnClickListener, MediaPlayer.OnCompletionListener {

    /**
     * Name of the preview render inside the app-private "bin" folder; see getTempFilePath.
     */
    private static final String PREVIEW_FILE_NAME = "PrevTemp.mp3";
    /**
     * Span of the dial in percent: gain runs from 0.1 up to 0.1 + 7.9, that is 10% to 800%, and
     * 7.9 × 100 = 790.
     */
    private final double MAX_GAIN = 790;
    /**
     * Used as the "-t" value of the preview command, placed before "-i", so only the first 10
     * seconds of input are read and rendered.
     */
    private static final long PREVIEW_DURATION = 10;

    /**
     * Output of every preview run, so each run overwrites the last; it is deleted in onDestroy.
     */
    private String mTmpPath;
    /**
     * Source that setMediaPlayer loads: the original file after loading or in normal mode, and
     * mTmpPath after a successful preview.
     */
    private String mPreviewPath;
    /**
     * Gain factor used by both preview and export; 1.0 keeps the level, and the dial reaches 0.1
     * to 8.0.
     */
    private float mGain;

    CircleBar mCircleBar;
    LinearLayout mAmplify;

    Button mMax;
    TextView mMode;
    Button mNormal;
    Button mSilent;
    ImageView mPlay;
    TypefaceTextView mTxtGainValue;

    ProgressBar mProgress;

    private AlertDialog mErrorDialog;

    private MediaPlayer mMediaPlayer;

    private Thread mPreviewThread;
    private Process mPreviewProcess;

    private Music mMusic;

    /**
     * True between onStop and onStart; playSong checks it so a preview finishing in the background
     * does not start playback.
     */
    private boolean mStopped;

    /**
     * Gain at the last dial release; -1 can never equal a real gain, so the first release always
     * counts as a change.
     */
    private float mLastGainValue = -1.0f;

    /**
     * Preview runs started but not yet reported complete: startPreview increments it, the callback
     * decrements it, and only the run that brings it to zero may play.
     */
    private int mNumPreviewProcess = 0;

    AdView adView;
    InterstitialAd interstitial;

    /**
     * Preference key of the persistent counter that showInterstitial uses to show the ad every
     * second time.
     */
    public static String INTERSTITIAL_ADD = "INTERSTITIAL_KEY";

    /**
     * Binds views and listeners, sets the temp path and the 100% default, then loads the intent's
     * file. Ad setup sits in a try block that swallows any exception, so the amplifier still works
     * when ads cannot be created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amplifier);
        mCircleBar = (CircleBar) findViewById(R.id.circle_bar);
        mAmplify = (LinearLayout) findViewById(R.id.btn_amplify);
        mMax = (Button) findViewById(R.id.bt_max);
        mMode = (TextView) findViewById(R.id.tv_mode);
        mNormal = (Button) findViewById(R.id.bt_normal);
        mSilent = (Button) findViewById(R.id.bt_silent);
        mPlay = (ImageView) findViewById(R.id.iv_play);
        mProgress = (ProgressBar) findViewById(R.id.progress_bar);
        mTxtGainValue = (TypefaceTextView) findViewById(R.id.tv_value);

        setupCircleBar();
        mSilent.setOnClickListener(this);
        mNormal.setOnClickListener(this);
        mMax.setOnClickListener(this);
        mAmplify.setOnClickListener(this);
        mPlay.setOnClickListener(this);

        // The temp path must be set before any button can start a preview that writes to it.
        mTmpPath = getTempFilePath();

        Drawable indeterminateDrawable = mProgress.getIndeterminateDrawable();
        if (indeterminateDrawable != null) {
            indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }

        // init sets the 100% state first, so the dial and label are valid while the asynchronous
        // file lookup started by handleIntent is pending.
        init();
        handleIntent();


        try {


            adView = new AdView(this, getString(R.string.fb_banner_id), AdSize.BANNER_HEIGHT_50);


            LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);

            adContainer.addView(adView);
            adView.loadAd();
            createInterstitial();

        } catch (Exception e) {

        }

        // The up arrow is routed through onBackPressed in onOptionsItemSelected, so it uses the
        // same exit animation.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Loading starts in onCreate so the ad has time to be ready before showInterstitial asks for
     * it.
     */
    public void createInterstitial()
    {
        interstitial = new InterstitialAd(this, getString(R.string.fb_interstitial_id));
        interstitial.loadAd();
    }

    /**
     * An ad that has not finished loading is skipped without retrying.
     */
    public void displayInterstitial()
    {
        if(interstitial != null && interstitial.isAdLoaded())
        {
            interstitial.show();
        }
    }

    /**
     * The counter lives in the default shared preferences, so it survives restarts, and the ad is
     * shown on even counts: the 1st press skips, the 2nd shows, the 3rd skips. The count advances
     * even when no ad is loaded.
     */
    public void showInterstitial()
    {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(this);
        int postCount = prefs.getInt(INTERSTITIAL_ADD, 0);

        SharedPreferences.Editor editor = prefs.edit();
        postCount++ ;
        Log.i("LEVEL",postCount+"");
        editor.putInt(INTERSTITIAL_ADD, postCount);
        editor.apply();

        if(postCount%2 ==0) // show ad every 2nd time
        {
            displayInterstitial();
        }
    }

    /**
     * The intent's data string is taken as the audio path; with none, no lookup runs and mMusic
     * stays null.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        String data = intent.getDataString();
        if (!TextUtils.isEmpty(data)) {
            getAudioInfo(data);
        }
    }

    private void init() {
        mProgress.setVisibility(View.INVISIBLE);
        mPlay.setVisibility(View.VISIBLE);
        mPlay.setImageResource(R.drawable.ic_play);
        // 90/790 is the dial position of gain 1 (0.1 + 90/790 * 7.9), used for the 100% mode.
        mCircleBar.setProgressValue((float) (90 / MAX_GAIN));
        mGain = 1.0f;
        this.setViewsWithPercent(mGain * 100);
    }

    /**
     * A result with no audio codec is treated like an error: both show a dialog that closes the
     * activity. On success a Music record is filled from the result and onAudioPicked loads the
     * original file into the player.
     */
    private void getAudioInfo(final String path) {
        FMCUtils.getFileInfo(this, path, new FMCUtils.FileInfoListener() {
            @Override
            public void onFinished(ClipItem item) {
                if (item.audioCodec != null) {

                    mMusic = new Music();
                    mMusic.setPath(path);
                    String title = AppUtils.retrieveMediaTitle(AmplifierActivity.this, path);
                    mMusic.setName(title);
                    mMusic.setAudioBitrate(item.audioBitrate);
                    mMusic.setAudioCodec(item.audioCodec);
                    mMusic.setDuration(item.durationInMilli);
                    mMusic.setDurationStr(item.duration);

                    // When the extension has at least two characters, its first one is dropped, so
                    // a value like ".mp3" would be stored as "mp3".
                    String extension = FileUtils.getExtension(item.path);
                    if (!TextUtils.isEmpty(extension) && extension.length() > 1) {
                        extension = extension.substring(1);
                    }
                    mMusic.setFormat(extension);

                    onAudioPicked();
                } else {
                    showFailedMessageDialog(getString(R.string.read_file_failed), true);
                }
            }

            @Override
            public void onError() {
                showFailedMessageDialog(getString(R.string.read_file_failed), true);
            }
        });

    }


    /**
     * The unprocessed file is the first playback source, so play works before any preview exists.
     */
    private void onAudioPicked() {
        mPreviewPath = mMusic.getPath();
        setMediaPlayer();
    }

    /**
     * Closes the dialog, frees the ads and the player, kills any running preview process, and only
     * then deletes the temp render it may have been writing.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mErrorDialog != null)
            mErrorDialog.dismiss();
        if (adView != null) adView.destroy();
        if (interstitial != null) interstitial.destroy();
        releaseMediaPlayer();
        stopPreview();
        FileUtils.deleteFile(mTmpPath);
    }

    /**
     * pausePlay also resets the icon; the field is nulled so later checks see that there is no
     * player.
     */
    private void releaseMediaPlayer() {
        pausePlay();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Playback pauses, and mStopped keeps a preview that completes later from restarting it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mStopped = true;
        pausePlay();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStopped = false;
    }

    /**
     * Sets the dial's images and arc, then maps its progress from 0 to 1 onto a gain of 0.1 to
     * 8.0.
     */
    private void setupCircleBar() {
        mCircleBar.setProgressRingNormalResId(R.drawable.ic_volume_ring_normal);
        mCircleBar.setProgressRingActiveResId(R.drawable.ic_volume_ring_active);
        mCircleBar.setProgressBackgroundResId(R.drawable.ic_volume_bg);
        mCircleBar.setSelectedNormalIndResId(R.drawable.ic_volume_selected);
        mCircleBar.setSelectedPressedIndResId(R.drawable.ic_volume_selected);
        mCircleBar.setStartAngle(130);
        mCircleBar.setMaxSweepAngle(290);
        mCircleBar.setOnCircleBarRotatingListener(new OnCircleBarRotatingListener() {
            @Override
            public void onStart(float progress) {
                mProgress.setVisibility(View.INVISIBLE);
            }

            // While dragging, only the label and preset highlighting follow the dial; no preview
            // is rendered.
            @Override
            public void selected(float progress) {
                mGain = progress * 7.9f + 0.1f;
                setViewsWithPercent(mGain * 100);
            }

            // On release, progress 0.5 gives 0.5 × 7.9 + 0.1 = 4.05, shown as 405.0%. A preview
            // runs only if the gain differs from 1 and from the previous release; otherwise the
            // spinner, hidden by onStart, returns if a run is still going.
            @Override
            public void onRelease(float progress) {
                mGain = progress * 7.9f + 0.1f;
                if (mGain == 1f || mLastGainValue == mGain) {
                    if (mNumPreviewProcess > 0)
                        mProgress.setVisibility(View.VISIBLE);
                } else {
                    pausePlay();
                    startPreview();
                }
                mLastGainValue = mGain;
            }

        });
    }

    /**
     * Posts to the UI thread so it can be called from any thread. When finish is true, both the OK
     * button and any dismissal close the activity; nothing is shown if the activity is already
     * finishing.
     */
    private void showFailedMessageDialog(final String message, final boolean finish) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(AmplifierActivity.this, R.style.customAlert);
                builder.setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (finish)
                            finish();
                    }
                }).setCancelable(true);
                mErrorDialog = builder.create();
                mErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (finish)
                            finish();
                    }

                });
                if (!isFinishing()) {
                    mErrorDialog.show();
                }
            }
        });

    }

    /**
     * Silent and max render a preview; normal needs no render, so it kills any preview, restores
     * the original source, and plays it at once. Amplify pauses playback before the export dialog
     * opens.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_silent:
                setSilentMode();
                startPreview();
                break;
            case R.id.bt_normal:
                stopPreview();
                setNormalMode();
                setMediaPlayer();
                playSong();
                break;
            case R.id.bt_max:
                setMaxMode();
                startPreview();
                break;
            case R.id.iv_play:
                playClicked();
                break;
            case R.id.btn_amplify:
                showInterstitial();
                pausePlay();
                showSaveDialog();
                break;
        }
    }

    private void showSaveDialog() {
        // Nothing can be amplified until the file's info has arrived.
        if (mMusic == null) return;
        String postFix = "-" + getString(R.string.saved_file_prefix);
        String fileName = mMusic.getName();
        // The name is cut at the last occurrence of the postfix, so a file saved here and
        // amplified again does not get the postfix twice.
        int index = fileName.lastIndexOf(postFix);
        if (index >= 0) {
            fileName = fileName.substring(0, index);
        }
        // At most 15 characters are kept, and "AUD" is used if nothing is left.
        if (fileName.length() > 15)
            fileName = fileName.substring(0, 15);

        if (fileName.isEmpty()) fileName = "AUD";
        String saveFolder =
                new File(ExportFileDialog.EXTERNAL_DIR, "/Mp3Cutter/Amplifier").getPath();
        ExportFileDialog.show(getFragmentManager(), saveFolder, fileName + postFix, "mp3", 0, new ExportFileDialog.ExportCallBack() {
            @Override
            public void onFileInfoSet(OutFile outFile, String action) {
                startAmplify(outFile);
            }
        });
    }

    /**
     * Toggles between play and pause; without a player it only shows the play icon.
     */
    private void playClicked() {
        if (mMediaPlayer == null) {
            mPlay.setImageResource(R.drawable.ic_play);
        } else if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mPlay.setImageResource(R.drawable.ic_play);
        } else {
            mMediaPlayer.start();
            mPlay.setImageResource(R.drawable.ic_pause);
        }
    }


    /**
     * Matched in onActivityResult to close this screen after conversion.
     */
    private static final int REQUEST_CODE_CONVERT = 100;

    /**
     * Any preview is killed first. The duration goes to ConverterActivity rounded up to a whole
     * number.
     */
    private void startAmplify(OutFile outFile) {
        stopPreview();
        Class<MainActivity> clazz = MainActivity.class;
        Command command = buildCommand(outFile);
        float duration = mMusic.getDuration();
        Intent intent = ConverterActivity.getStartIntent(this, clazz, command, outFile.path,
                Math.round(Math.ceil(duration)), getString(R.string.processing),
                R.drawable.ic_notification, getString(R.string.large_native_unit_id));
        startActivityForResult(intent, REQUEST_CODE_CONVERT);
    }

    /**
     * Exports the whole file at the same mGain the preview used, re-encoded as MP3 at the chosen
     * path.
     */
    private Command buildCommand(OutFile outFile) {
        Command.Builder builder = new Command.Builder();
        builder.addOption("-y");
        builder.addCommand("-i", mMusic.getPath());
        builder.addCommand("-t", "" + mMusic.getDuration());
        builder.addCommand("-acodec", "libmp3lame");
        builder.addCommand("-af", "volume=" + mGain);
        // Drops the input's tags so that only the three values from the export dialog are written.
        builder.addCommand("-map_metadata", "-1");
        builder.addCommand("-metadata", "title=" + outFile.title);
        builder.addCommand("-metadata", "artist=" + outFile.artist);
        builder.addCommand("-metadata", "album=" + outFile.album);
        builder.addValue(outFile.path);
        return builder.build();
    }

    /**
     * Increments the counter before stopping the previous run, so that run's completion leaves it
     * above zero and does not play. With run A pending (count 1), a new run B makes it 2; A's
     * completion gives 1 and is ignored, and B's gives 0 and plays.
     */
    private void startPreview() {
        mNumPreviewProcess++;
        pausePlay();
        stopPreview();
        mPlay.setVisibility(View.INVISIBLE);
        mProgress.setVisibility(View.VISIBLE);
        // The worker reads mGain and mMusic when it runs; with mMusic still null the build throws
        // and the catch reports a failure.
        mPreviewThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Command.Builder builder = new Command.Builder();
                    builder.addOption("-y");
                    builder.addCommand("-t", "" + PREVIEW_DURATION);
                    builder.addCommand("-i", mMusic.getPath());
                    builder.addCommand("-acodec", "libmp3lame");
                    builder.addCommand("-af", "volume=" + mGain);
                    builder.addValue(mTmpPath);
                    FMCUtils.execCommand(AmplifierActivity.this, builder.build(), mPreviewShellCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A command that cannot be built ends this run as a failed one.
                    mPreviewShellCallback.processComplete(1);
                }
            }
        });
        mPreviewThread.start();
    }

    /**
     * The icon is reset even without a player.
     */
    private void pausePlay() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        mPlay.setImageResource(R.drawable.ic_play);
    }

    /**
     * Interrupts the worker and destroys the process captured by onStartProcess, so the next run
     * can write mTmpPath alone. The counter is left to the callback.
     */
    private void stopPreview() {
        if (mPreviewThread != null) {
            mPreviewThread.interrupt();
            mPreviewThread = null;
        }
        if (mPreviewProcess != null) {
            mPreviewProcess.destroy();
            mPreviewProcess = null;
        }
    }


    /**
     * Exact comparisons mean a preset is highlighted only when the gain lands exactly on 10, 100
     * or 800 percent; the preset methods also snap mGain and the dial to that value.
     */
    private void setViewsWithPercent(float percent) {
        if (percent == 10) {
            setSilentMode();
        } else if (percent == 100) {
            setNormalMode();
        } else if (percent == 800) {
            setMaxMode();
        } else {
            resetModes();
        }
        // An English locale keeps a dot as the decimal mark, so 250 shows as "250.0%".
        String valueStr = String.format(Locale.ENGLISH, "%.1f%%", percent);
        mTxtGainValue.setText(valueStr);
    }

    /**
     * Dial position 0 maps to gain 0.1, matching the 10% label.
     */
    private void setSilentMode() {
        mMode.setText(R.string.silent);
        String valueStr = String.format(Locale.ENGLISH, "%.1f%%", 10f);
        mTxtGainValue.setText(valueStr);
        mCircleBar.setProgressValue(0);
        mGain = 0.1f;
        mSilent.setBackgroundResource(R.drawable.ic_btn_active);
        mSilent.setTextColor(Color.WHITE);
        mNormal.setBackgroundResource(R.drawable.ic_btn_normal);
        mNormal.setTextColor(ContextCompat.getColor(this, R.color.gain_modes_text_color));
        mMax.setBackgroundResource(R.drawable.ic_btn_normal);
        mMax.setTextColor(ContextCompat.getColor(this, R.color.gain_modes_text_color));
    }

    /**
     * Also points playback back at the original file, since gain 1 needs no render.
     */
    private void setNormalMode() {
        if (mMusic != null)
            mPreviewPath = mMusic.getPath();
        mMode.setText(R.string.normal);
        String valueStr = String.format(Locale.ENGLISH, "%.1f%%", 100f);
        mTxtGainValue.setText(valueStr);
        mCircleBar.setProgressValue((float) (90 / MAX_GAIN));
        mGain = 1;
        mSilent.setBackgroundResource(R.drawable.ic_btn_normal);
        mSilent.setTextColor(ContextCompat.getColor(this, R.color.gain_modes_text_color));
        mNormal.setBackgroundResource(R.drawable.ic_btn_active);
        mNormal.setTextColor(Color.WHITE);
        mMax.setBackgroundResource(R.drawable.ic_btn_normal);
        mMax.setTextColor(ContextCompat.getColor(this, R.color.gain_modes_text_color));
    }

    /**
     * Clears all preset highlights for a gain between the presets.
     */
    private void resetModes() {
        mSilent.setBackgroundResource(R.drawable.ic_btn_normal);
        mSilent.setTextColor(ContextCompat.getColor(this, R.color.gain_modes_text_color));
        mNormal.setBackgroundResource(R.drawable.ic_btn_normal);
        mNormal.setTextColor(ContextCompat.getColor(this, R.color.gain_modes_text_color));
        mMax.setBackgroundResource(R.drawable.ic_btn_normal);
        mMax.setTextColor(ContextCompat.getColor(this, R.color.gain_modes_text_color));
    }

    /**
     * Dial position 1 maps to 1 × 7.9 + 0.1 = 8.0, the 800% ceiling.
     */
    private void setMaxMode() {
        mMode.setText(R.string.max);
        String valueStr = String.format(Locale.ENGLISH, "%.1f%%", 800.0);
        mGain = 8.0f;
        mTxtGainValue.setText(valueStr);
        mCircleBar.setProgressValue(1);
        mSilent.setBackgroundResource(R.drawable.ic_btn_normal);
        mSilent.setTextColor(ContextCompat.getColor(this, R.color.gain_modes_text_color));
        mNormal.setBackgroundResource(R.drawable.ic_btn_normal);
        mNormal.setTextColor(ContextCompat.getColor(this, R.color.gain_modes_text_color));
        mMax.setBackgroundResource(R.drawable.ic_btn_active);
        mMax.setTextColor(Color.WHITE);
    }

    /**
     * Any render left from an earlier session is deleted.
     */
    private String getTempFilePath() {
        File fp = new File(getDir("bin", Context.MODE_PRIVATE), PREVIEW_FILE_NAME);
        FileUtils.deleteFile(fp.getPath());
        return fp.getAbsolutePath();
    }

    /**
     * Receives completion of preview runs, which is reported off the UI thread, and hands control
     * back to the UI.
     */
    private ShellUtils.ShellCallback mPreviewShellCallback = new ShellUtils.ShellCallback() {

        @Override
        public void shellOut(String shellLine) {
        }

        @Override
        public void processComplete(final int exitValue) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The clamp keeps the count from going negative if more completions arrive
                    // than runs were counted.
                    mNumPreviewProcess--;
                    if (mNumPreviewProcess < 0) mNumPreviewProcess = 0;
                    if (mNumPreviewProcess <= 0) {
                        mProgress.setVisibility(View.INVISIBLE);
                        mPlay.setVisibility(View.VISIBLE);
                        // Only a successful render replaces the source; after a failure the
                        // previous track stays loaded.
                        if (exitValue == 0) {
                            mPreviewPath = mTmpPath;
                            setMediaPlayer();
                            playSong();
                        }
                    }
                }
            });
        }

        // Kept so stopPreview can destroy the process when a newer run or shutdown needs it.
        @Override
        public void onStartProcess(Process p) {
            mPreviewProcess = p;
        }

    };

    /**
     * Any previous player is released first so only one exists at a time. MediaPlayer.create
     * returns null when the source cannot be opened, and then mMediaPlayer stays null.
     */
    void setMediaPlayer() {
        releaseMediaPlayer();
        // Without a track there is nothing to play.
        if (mPreviewPath == null) return;
        mMediaPlayer = MediaPlayer.create(this, Uri.parse(mPreviewPath));
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(this);
        }
    }

    /**
     * Nothing plays while the activity is stopped, so a preview that finishes in the background
     * stays silent, nor without a player.
     */
    public void playSong() {
        if (!mStopped && mMediaPlayer != null) {
            mMediaPlayer.start();
            // Restores the play control in case a preview replaced it with the spinner.
            mPlay.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.INVISIBLE);
            mPlay.setImageResource(R.drawable.ic_pause);
        }
    }

    /**
     * Only the icon is reset; the player stays loaded, so the next tap plays the track again.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mPlay.setImageResource(R.drawable.ic_play);
    }

    /**
     * Any result of the conversion request, success or not, closes this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CONVERT) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The slide-out animation is applied after the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }
}
