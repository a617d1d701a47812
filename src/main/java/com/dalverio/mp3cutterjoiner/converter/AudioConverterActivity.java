/*
 * Converts one audio file, named by the launching intent's data string, into a format chosen by
 * the user. On start, FMCUtils reads the file's info asynchronously. A successful read fills
 * mMusic, and a failed read shows a dialog that closes the screen. Two radio groups together offer
 * the eight formats and are kept mutually exclusive. A convert tap bumps a persisted counter that
 * shows an interstitial on every second tap, then opens ExportFileDialog. Its callback starts
 * ConverterActivity with an ffmpeg-style Command built from mMusic and the chosen output. Banner
 * and interstitial ads are created in onCreate and destroyed in onDestroy.
 */
package com.dalverio.mp3cutterjoiner.converter;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.dalverio.mp3cutterjoiner.utils.FileUtils;
import com.dalverio.mp3cutterjoiner.R;
import com.dalverio.mp3cutterjoiner.dialog.ExportFileDialog;
import com.dalverio.mp3cutterjoiner.dialog.OutFile;
import com.dalverio.mp3cutterjoiner.ffmpeg.ClipItem;
import com.dalverio.mp3cutterjoiner.ffmpeg.Command;
import com.dalverio.mp3cutterjoiner.merger.ConverterActivity;
import com.dalverio.mp3cutterjoiner.music.Music;
import com.dalverio.mp3cutterjoiner.utils.AppUtils;
import com.dalverio.mp3cutterjoiner.utils.FMCUtils;

import java.io.File;
import java.util.HashMap;

public class AudioConverterActivity extends AppCompatActivity {

  TextView mBtnConvert;
  FrameLayout mBtnPlay;
  TextView tvTitle;
  RadioGroup mFirstGroupCodecs;
  AdView adView;
  RadioGroup mSecondGroupCodecs;

  /**
   * Stays null until the info callback succeeds. showSaveDialog returns early while it is null,
   * and buildCommand reads its path.
   */
  private Music mMusic;
  InterstitialAd interstitial;
  /**
   * Key under which the count of convert taps is kept in the default SharedPreferences.
   */
  public static String INTERSTITIAL_ADD = "INTERSTITIAL_KEY";

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_audio_converter);

    tvTitle = findViewById(R.id.tv_title);
    mBtnConvert = findViewById(R.id.btn_convert);
    mBtnPlay = findViewById(R.id.play);

    mFirstGroupCodecs = findViewById(R.id.first_group_codecs);
    mSecondGroupCodecs = findViewById(R.id.second_group_codecs);
    // mp3 starts selected, which matches getFormat's fallback.
    mFirstGroupCodecs.check(R.id.mp3_codec);
    clearCheck(mSecondGroupCodecs);

    // Checking a button in one group clears the other group. Clearing reports id -1,
    // findViewById(-1) returns null, and the null test stops the two listeners from clearing each
    // other in turn.
    mFirstGroupCodecs.setOnCheckedChangeListener((radioGroup, i) -> {
      RadioButton radioButton = radioGroup.findViewById(i);
      if (radioButton != null && radioButton.isChecked()) {
        clearCheck(mSecondGroupCodecs);
      }
    });

    mSecondGroupCodecs.setOnCheckedChangeListener((radioGroup, i) -> {
      RadioButton radioButton = radioGroup.findViewById(i);
      if (radioButton != null && radioButton.isChecked()) {
        clearCheck(mFirstGroupCodecs);
      }
    });

    // Loads the file info before any convert tap can reach showSaveDialog, but the result arrives
    // later. Until then a tap still counts toward the interstitial but opens no dialog.
    handleIntent();
    findViewById(R.id.btn_convert).setOnClickListener(view -> {
      showInterstitial();
      showSaveDialog();
    });

    // Any exception from the ad setup is swallowed so the screen still works without ads. If the
    // banner fails, createInterstitial is skipped and interstitial stays null.
    try {
      // Instantiate an AdView object.
      adView =
              new AdView(this, getString(R.string.fb_banner_id), AdSize.BANNER_HEIGHT_50);

      // Find the Ad Container
      LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);

      // Add the ad view to your activity layout
      adContainer.addView(adView);

      // Request an ad
      adView.loadAd();

      createInterstitial();
    } catch (Exception e) {}


    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Both ad objects may be null if the setup in onCreate threw.
    if (adView != null) adView.destroy();
    if (interstitial != null) interstitial.destroy();
  }

  public void createInterstitial() {
    // Instantiate an InterstitialAd object.
    interstitial = new InterstitialAd(this, getString(R.string.fb_interstitial_id));

    // Load a new interstitial.
    interstitial.loadAd();
  }

  public void displayInterstitial() {
    // If Ads are loaded, show Interstitial else show nothing.
    if (interstitial != null && interstitial.isAdLoaded()) {
      interstitial.show();
    }
  }

  public void showInterstitial() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // The count survives restarts. For example, a stored 3 becomes 4, which is even, so an ad is
    // shown if one has loaded. The next tap gives 5, which shows nothing.
    int level = prefs.getInt(INTERSTITIAL_ADD, 0);
    SharedPreferences.Editor edit = prefs.edit();
    level++;

    Log.i("LEVEL", "" + level);
    edit.putInt(INTERSTITIAL_ADD, level);
    edit.apply();
    // displayInterstitial shows nothing if the ad has not finished loading, and that tap is still
    // counted.
    if (level % 2 == 0) displayInterstitial();
  }


  private String getFormat() {
    // -1 means nothing is checked in the first group, so the selection, if any, is in the second.
    int checkedId = mFirstGroupCodecs.getCheckedRadioButtonId();
    if (checkedId == -1) {
      checkedId = mSecondGroupCodecs.getCheckedRadioButtonId();
    }

    switch (checkedId) {
      case R.id.aac_codec:
        return "aac";
      case R.id.mp3_codec:
        return "mp3";
      case R.id.m4a_codec:
        return "m4a";
      case R.id.wav_codec:
        return "wav";
      case R.id.amr_codec:
        return "amr";
      case R.id.threeGP_codec:
        return "3gp";
      case R.id.flac_codec:
        return "flac";
      case R.id.ogg_codec:
        return "ogg";
      // Reached when neither group has a selection, for example after a clear with no new check.
      default:
        return "mp3";
    }
  }

  private void showSaveDialog() {
    // Nothing can be converted until the file's info has arrived.
    if (mMusic == null) return;
    // Output goes to an AudioConverter folder under Mp3Cutter inside
    // ExportFileDialog.EXTERNAL_DIR. The suggested name is "AUD-" followed by the
    // saved_file_prefix string.
    String folder = new File(ExportFileDialog.EXTERNAL_DIR, "/Mp3Cutter/AudioConverter").getPath();
    String audioTypeDefault = getString(R.string.saved_file_prefix);
    // The callback gets the chosen output file and format. The duration passed on is in
    // milliseconds, because it comes from durationInMilli. The request code is 301.
    ExportFileDialog.show(getFragmentManager(), folder, "AUD-" + audioTypeDefault, getFormat(), 0, (out, outputFormat) -> {
      startActivityForResult(ConverterActivity.getStartIntent(
              AudioConverterActivity.this,
              AudioConverterActivity.class,
              buildCommand(out, outputFormat),
              out.path,
              mMusic.getDuration(),
              "Converting...",
              R.drawable.ic_notification,
              getString(R.string.large_native_unit_id)
      ), 301);
    });
  }

  private void clearCheck(RadioGroup radioGroup) {
    int id = radioGroup.getCheckedRadioButtonId();
    // Returns early when nothing is checked.
    if (id == -1) return;
    radioGroup.clearCheck();
  }

  private void handleIntent() {
    // With no data string nothing is loaded, mMusic stays null, and the convert button never opens
    // the dialog.
    String path = getIntent().getDataString();
    if (!TextUtils.isEmpty(path)) {
      tvTitle.setText(path);
      getAudioInfo(path);
    }
  }

  private void getAudioInfo(String path) {
    FMCUtils.getFileInfo(this, path, new FMCUtils.FileInfoListener() {
      @Override
      public void onFinished(ClipItem clipItem) {
        // A null audio codec is treated as an unreadable file, so the failure dialog closes the
        // screen.
        if (clipItem.audioCodec != null) {
          mMusic = new Music();
          mMusic.setPath(path);
          mMusic.setName(AppUtils.retrieveMediaTitle(AudioConverterActivity.this, path));
          mMusic.setAudioBitrate(clipItem.audioBitrate);
          mMusic.setAudioCodec(clipItem.audioCodec);
          mMusic.setDuration(clipItem.durationInMilli);
          mMusic.setDurationStr(clipItem.duration);
          // If the extension is longer than one character, its first character is dropped. For
          // example, ".mp3" becomes "mp3".
          String ext = FileUtils.getExtension(clipItem.path);
          if (!TextUtils.isEmpty(ext) && ext.length() > 1) {
            ext = ext.substring(1);
          }
          mMusic.setFormat(ext);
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

  private void showFailedMessageDialog(String message, boolean finish) {
    // Runs on the UI thread so it can be called safely from the file-info callbacks.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(AudioConverterActivity.this, R.style.customAlert);
        builder.setMessage(message)
                .setPositiveButton("OK", new ClickListener())
                .setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DismissListener());

        // When the activity is already finishing, no dialog is shown, and the dismiss or click
        // handlers that would call finish never run.
        if (!isFinishing()) {
          dialog.show();
        }
      }

      // Dismissing by back or by tapping outside (the dialog is cancelable) also finishes the
      // screen when finish is true.
      class DismissListener implements DialogInterface.OnDismissListener {

        @Override
        public void onDismiss(DialogInterface dialog) {
          if (finish) {
            AudioConverterActivity.this.finish();
          }
        }
      }

      class ClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (finish) {
            AudioConverterActivity.this.finish();
          }
        }
      }
    });
  }

  /**
   * Maps each output format to the ffmpeg audio encoder name. A format missing from the map makes
   * get return null.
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

  private Command buildCommand(OutFile out, String outputFormat) {
    FormatMapping formatMapping = new FormatMapping();

    Command.Builder builder = new Command.Builder();
    // -y lets ffmpeg overwrite an existing output file without asking.
    builder.addOption("-y");
    builder.addCommand("-i", mMusic.getPath());
    builder.addCommand("-acodec", formatMapping.get(outputFormat));
    builder.addCommand("-preset", "veryfast");
    // -map_metadata -1 drops all metadata copied from the input, so only the title, artist and
    // album given next end up in the output.
    builder.addCommand("-map_metadata", "-1");
    builder.addCommand("-metadata", "title=" + out.title);
    builder.addCommand("-metadata", "artist=" + out.artist);
    builder.addCommand("-metadata", "album=" + out.album);
    // The output path comes last as a bare value after all the options.
    builder.addValue(out.path);
    return builder.build();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Plays the slide-back animation after the default back handling.
    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
  }
}
