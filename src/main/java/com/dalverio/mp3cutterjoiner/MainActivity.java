/*
 * Home screen that requests storage permissions and shows a two-column grid of tools. Tapping a
 * tile opens ListAudioActivity with the matching Category name. It also loads a banner ad and an
 * interstitial ad, and both are released in onDestroy. Pressing back shows a more-apps dialog
 * instead of leaving the screen. showInterstitial keeps a counter in the default shared
 * preferences and tries to show the interstitial on every second call.
 */
package com.dalverio.mp3cutterjoiner;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.LinearLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.dalverio.mp3cutterjoiner.audio_list.ListAudioActivity;
import com.dalverio.mp3cutterjoiner.linkapp.MoreAppDialog;
import com.dalverio.mp3cutterjoiner.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String READ_STORAGE_PERMISSION = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String[] PERMISSIONS_STORAGE = {READ_STORAGE_PERMISSION, WRITE_STORAGE_PERMISSION};
    private static final int STORAGE_REQUEST = 2;
    private static final int REQUEST_CODE_EDIT = 1;

    /**
     * Shared-preferences key of the counter that showInterstitial increments.
     */
    public static String INTERSTITIAL_ADD = "INTERSTITIAL_KEY";
    AdView adView;
    InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The result is ignored, so the grid is built whether or not access has been granted yet.
        checkAndGrantStoragePermission();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // The span count matches the 2 above. This gives a 100 px gap between columns and between
        // rows, but none on the outer edges.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, 100, false));

        // The order must line up with Category's constants, because the click handler indexes
        // Category.values() by position. FETCH_DATA has no tile.
        List<CategoryItem> list = new ArrayList<>();
        list.add(new CategoryItem("Cutter", R.drawable.ic_cutter));
        list.add(new CategoryItem("Merger", R.drawable.ic_merger));
        list.add(new CategoryItem("Amplifier", R.drawable.ic_amplifer));
        list.add(new CategoryItem("Converter", R.drawable.ic_converter));

        CategoryAdapter adapter = new CategoryAdapter(this, list);
        recyclerView.setAdapter(adapter);
        adapter.setClickListener((v, pos) -> {
            Intent intent = new Intent(MainActivity.this, ListAudioActivity.class);
            // Passes the enum name, for example position 2 gives "AMPLIFIER".
            intent.putExtra("category", Category.values()[pos].name());
            startActivity(intent);
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        });

        findViewById(R.id.store).setOnClickListener((v) -> {
            Intent intent = new Intent(MainActivity.this, MoreAppActivity.class);
            startActivity(intent);
        });

        // Any exception from ad setup is caught and dropped, so the screen still works without
        // ads. If the banner fails, createInterstitial is skipped.
        try {
            adView = new AdView(this, getString(R.string.fb_banner_id), AdSize.BANNER_HEIGHT_50);
            LinearLayout adContainer = findViewById(R.id.banner_container);
            adContainer.addView(adView);
            adView.loadAd();

            createInterstitial();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The ads hold this screen, so they are released with it.
        if (adView != null) adView.destroy();
        if (interstitial != null) interstitial.destroy();
    }

    /**
     * Returns true when both permissions are held. Otherwise it starts the system request and
     * returns false at once, before the user answers.
     */
    boolean checkAndGrantStoragePermission() {
        if (PermissionUtils.hasSelfPermissions(this, PERMISSIONS_STORAGE)) {
            return true;
        } else {
            requestStoragePermission(STORAGE_REQUEST);
            return false;
        }
    }

    private void requestStoragePermission(int requestCode) {
        PermissionUtils.requestPermissions(this, PERMISSIONS_STORAGE, requestCode);
    }

    @Override
    public void onBackPressed() {
        // Back shows the more-apps dialog instead of calling super, so this method alone never
        // closes the screen.
        MoreAppDialog moreAppDialog = new MoreAppDialog(MainActivity.this);
        moreAppDialog.setOwnerActivity(MainActivity.this);
        moreAppDialog.show();
    }

    /**
     * Loads the ad now. It is shown later by displayInterstitial, and only once isAdLoaded reports
     * true.
     */
    public void createInterstitial() {
        interstitial = new InterstitialAd(this, getString(R.string.fb_interstitial_id));
        interstitial.loadAd();
    }

    public void displayInterstitial() {
        if (interstitial != null && interstitial.isAdLoaded()) {
            interstitial.show();
        }
    }

    public void showInterstitial() {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

        // The counter starts at 0 when the key is missing.
        int LEVEL = mSharedPreferences.getInt(INTERSTITIAL_ADD, 0);

        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        Log.i("LEVEL", "" + (LEVEL + 1));
        mEditor.putInt(INTERSTITIAL_ADD, LEVEL + 1);
        mEditor.apply();

        // Trace: a stored 0 becomes 1, so no ad is shown; on the next call the stored 1 becomes 2,
        // so the ad is tried. The interstitial is therefore attempted on every second call.
        if ((LEVEL + 1) % 2 == 0) {
            displayInterstitial();
        }
    }
}
