/*
 * Registers itself with ConvertService on create and unregisters on destroy, applying the
 * service's start, progress, success and failure callbacks on the UI thread. A fresh launch starts
 * the service with its own extras unless a job is already running. A launch from the notification
 * only attaches to the job the service holds. Cancel sends the service's stop intent. On success
 * the result carries the output as a file URI; failure or cancel sets RESULT_CANCELED, and in
 * every case the cancel button hides.
 */
package com.dalverio.mp3cutterjoiner.merger;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalverio.mp3cutterjoiner.R;
import com.dalverio.mp3cutterjoiner.ffmpeg.Command;

import java.io.File;

/**
 * The progress screen of a conversion: it hands its extras to ConvertService, shows the progress
 * the service reports and its end, and sets the result for the tool that started it.
 */
public class ConverterActivity extends AppCompatActivity implements ConvertService.Callback {

    private TextView mTitle;
    private ProgressBar mProgressBar;
    private TextView mPercent;
    private TextView mSummary;
    private View mCancel;

    /**
     * The extras are the ones ConvertService reads: the command in a Bundle under "bundle", the
     * rest at the top level. The ad unit id is kept by no stand-in and not passed on.
     */
    public static Intent getStartIntent(Context context, Class<?> parentClass, Command command,
                                        String outPath, long durationMs, String title,
                                        int notifIconId, String nativeUnitId) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("ARG_COMMAND", command);
        Intent intent = new Intent(context, ConverterActivity.class);
        intent.putExtra("bundle", bundle);
        intent.putExtra("ARG_OUT_PATH", outPath);
        intent.putExtra("ARG_OUT_DURATION", durationMs);
        // A Class object is Serializable, so it travels through putExtra as a Serializable extra.
        intent.putExtra("ARG_PARENT_CLASS", parentClass);
        intent.putExtra("ARG_PROCESS_TITLE", title);
        intent.putExtra("ARG_NOTIF_ICON_ID", notifIconId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_converter);
        mTitle = findViewById(R.id.process_title);
        mProgressBar = findViewById(R.id.progress_bar);
        mPercent = findViewById(R.id.tv_convert_current);
        mSummary = findViewById(R.id.summary);
        mCancel = findViewById(R.id.cancel);
        // Cancel only sends the stop intent; the screen changes only through the callbacks below.
        mCancel.setOnClickListener(v -> startService(ConvertService.getStopIntent(this)));

        // Registered before the service is started below, so callbacks from the job reach this
        // screen.
        ConvertService.register(this);
        boolean fromNotification = getIntent().getBooleanExtra("fromNotification", false);
        // Opened from the progress notification, the screen shows the job that already runs.
        Intent job = fromNotification && ConvertService.getIntent() != null ? ConvertService.getIntent() : getIntent();
        mTitle.setText(job.getStringExtra("ARG_PROCESS_TITLE"));
        // A second launch while a job runs doesn't start another one; it only shows the current
        // one.
        if (!fromNotification && !ConvertService.isRunning()) {
            startService(ConvertService.getStartIntent(this, getIntent().getExtras()));
        }
    }

    @Override
    protected void onDestroy() {
        ConvertService.unRegister(this);
        super.onDestroy();
    }

    @Override
    public void onProcessStart(final String title) {
        runOnUiThread(() -> mTitle.setText(title));
    }

    @Override
    public void onProgressChanged(String currentTime, final int progress, long duration) {
        runOnUiThread(() -> {
            mProgressBar.setProgress(progress);
            // The same int fills the bar and the label, so 42 shows as 42%.
            mPercent.setText(progress + "%");
        });
    }

    @Override
    public void onSuccess(final String outPath) {
        runOnUiThread(() -> {
            mProgressBar.setProgress(100);
            mPercent.setText("100%");
            mTitle.setText(R.string.fmc_convert_process_completed);
            mSummary.setText(getString(R.string.fmc_saved_to, outPath));
            mCancel.setVisibility(View.GONE);
            // The result is only set here; the starting tool receives it when this screen
            // finishes, for example on back.
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(outPath))));
        });
    }

    @Override
    public void onFailed(final ConvertService.Status result) {
        runOnUiThread(() -> {
            // A cancel and any other failure differ only in the title shown.
            mTitle.setText(result == ConvertService.Status.CANCEL
                    ? R.string.fmc_notif_title_canceled : R.string.fmc_notif_title_failed);
            mSummary.setText(null);
            mCancel.setVisibility(View.GONE);
            // RESULT_CANCELED carries no data; AudioCutterActivity finishes on any result from
            // this request anyway.
            setResult(RESULT_CANCELED);
        });
    }
}
