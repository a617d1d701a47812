/*
 * Lists the device's audio from a cursor loader in a ListView and filters it by the action-bar
 * search text. A tap on a row either opens an editor chosen by the category extra or returns the
 * row's URI as this activity's result. ListAudioAdapter calls the public methods here for its
 * popup actions: preview playback through one shared MediaPlayer, setting the default ringtone or
 * alarm through MediaStore and RingtoneManager, picking a contact whose ringtone is then set,
 * sharing and deleting. The path field carries the chosen file across the contact picker round
 * trip, so assignContact must run before the picker's answer reaches onActivityResult. The
 * MediaPlayer is created in onCreate and released in onDestroy; after that, playAudio skips
 * playback because the field is null.
 */
package com.dalverio.mp3cutterjoiner.audio_list;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.dalverio.mp3cutterjoiner.Category;
import com.dalverio.mp3cutterjoiner.EqualizerView;
import com.dalverio.mp3cutterjoiner.R;
import com.dalverio.mp3cutterjoiner.amplier.AmplifierActivity;
import com.dalverio.mp3cutterjoiner.converter.AudioConverterActivity;
import com.dalverio.mp3cutterjoiner.cutter.AudioCutterActivity;
import com.dalverio.mp3cutterjoiner.merger.AudioMergerActivity;
import com.dalverio.mp3cutterjoiner.utils.AppUtils;
import com.dalverio.mp3cutterjoiner.utils.DataLoader;
import com.dalverio.mp3cutterjoiner.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Receives the callbacks for loader 0, whose cursor becomes the adapter's data, and owns the
 * now-playing controller shared by all rows.
 */
public class ListAudioActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public static String GET_CONTENT_ACTION = "Get_Content";
    /**
     * Bundle key under which the search text travels from onQueryTextChange to onCreateLoader.
     */
    private static final String ARG_FILTER = "ARG_FILTER";

    ListView lvAudio;

    ListAudioAdapter listAudioAdapter;

    /**
     * Name of a Category constant that decides what a row tap opens; it stays CUTTER unless the
     * launching intent's "category" extra overrides it.
     */
    private String category = Category.CUTTER.name();

    /**
     * True when the activity was started with ACTION_GET_CONTENT; each editor receives it as the
     * was_get_content_intent extra.
     */
    boolean mWasGetContentIntent = false;

    /**
     * Now-playing bar. It stays hidden until playAudio first shows it, and after that it stays
     * visible.
     */
    View playingControllerView;

    TextView tvTitle;
    TextView tvArtist;
    ImageView ivPlay;
    EqualizerView equalizerView;
    /**
     * The single player reused for every preview. playAudio resets it before each new source, and
     * onDestroy releases it and sets it to null.
     */
    private MediaPlayer mMediaPlayer;

    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_list);
        // Restored before any picker answer is delivered, so onActivityResult can build the File
        // from path even in a recreated instance.
        if (savedInstanceState != null) path = savedInstanceState.getString("path");
        lvAudio = (ListView) findViewById(R.id.lv_audio);

        // The adapter starts with no cursor; onLoadFinished supplies one once the loader delivers.
        listAudioAdapter = new ListAudioAdapter(this, null);

        // Any exception while reading the intent leaves category at its default and treats the
        // launch as a normal open rather than a get-content request.
        try {
            Intent intent = getIntent();
            mWasGetContentIntent = intent.getAction() != null && intent.getAction().equals(
                    Intent.ACTION_GET_CONTENT);
            // The extra replaces the CUTTER default only when present. It must hold the name of a
            // Category constant, or startRingdroidEditor's valueOf throws, the exception is only
            // logged, and taps open nothing.
            String extra = intent.getStringExtra("category");
            if (extra != null) category = extra;

        } catch (Exception e) {
            mWasGetContentIntent = false;
        }

        lvAudio.setAdapter(listAudioAdapter);

        // Loader 0 has no args, so onCreateLoader passes a null filter. Search restarts the same
        // loader with its filter, so an unfiltered load never replaces the search results.
        getSupportLoaderManager().initLoader(0, null, this);

        lvAudio.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // CursorAdapter.getItem moves the cursor to the tapped position and returns it.
                // Column 1 is the same column the adapter reads as the file path, and here it is
                // parsed as the editor's data URI.
                Cursor cursor = (Cursor) listAudioAdapter.getItem(position);
                if (cursor != null)
                    handleMusicSelection(cursor.getString(1));
            }
        });

        playingControllerView = findViewById(R.id.nowplaying_controller);
        // Hidden until a preview starts, so the play/pause button cannot be pressed before the
        // player has a source.
        playingControllerView.setVisibility(View.GONE);

        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvArtist = (TextView) findViewById(R.id.tv_artist);
        ivPlay = (ImageView) findViewById(R.id.play_pause);
        equalizerView = (EqualizerView) findViewById(R.id.album_art);

        ivPlay.setOnClickListener(v -> togglePlayPause());

        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnCompletionListener(mediaPlayer -> { });

        // Ad setup failures are swallowed so the list still opens, just without the banner.
        try {
            adView = new AdView(this, getString(R.string.fb_banner_id), AdSize.BANNER_HEIGHT_50);
            LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.banner_container);
            bannerLayout.addView(adView);
            adView.loadAd();
        } catch (Exception e) { }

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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.audio_seclect, menu);

        configureSearchView(menu);

        return true;
    }

    /**
     * Styles the action-bar SearchView and wires its text changes to loader restarts. If the menu
     * item has no SearchView, or the inner text field is not found, no query listener is attached
     * and searching does not filter.
     */
    private void configureSearchView(Menu menu) {
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        if (searchView != null) {
            searchView.setQueryHint("Search");
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            EditText editText = (EditText) searchView.findViewById(R.id.search_src_text);
            if (editText != null) {
                editText.setHintTextColor(getResources().getColor(R.color.gray_light));
                editText.setTextColor(getResources().getColor(R.color.white));
                editText.setFreezesText(true);
                AppUtils.setCursorColor(editText, getResources().getColor(R.color.waveform_selected));
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false leaves submit to the SearchView's default handling;
                        // filtering has already happened on each change.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String text) {
                        // Every keystroke restarts loader 0 with the trimmed text. An empty query
                        // is passed as "" rather than null.
                        Bundle args = new Bundle();
                        args.putString(ARG_FILTER, text.trim());
                        getSupportLoaderManager().restartLoader(0, args, ListAudioActivity.this);
                        return true;
                    }
                });
            }

            View searchPlate = searchView.findViewById(R.id.search_plate);
            if (searchPlate != null) {
                searchPlate.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Flips the shared player between paused and playing and mirrors that state in the adapter
     * flag, the controller icon and the controller equalizer. notifyDataSetChanged then rebinds
     * the rows so the playing row's equalizer animates or stops as well.
     */
    private void togglePlayPause() {
        if (mMediaPlayer.isPlaying()) {
            listAudioAdapter.setPlaying(false);
            mMediaPlayer.pause();
            ivPlay.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play_white_36dp));
            equalizerView.stopBars();
        }else {
            listAudioAdapter.setPlaying(true);
            mMediaPlayer.start();
            ivPlay.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause_white_36dp));
            equalizerView.animateBars();
        }
        listAudioAdapter.notifyDataSetChanged();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null when the loader is created without args, as in the initial initLoader call in
        // onCreate.
        String nameFilter = null;

        if (args != null) {
            nameFilter = args.getString(ARG_FILTER);
        }

        return DataLoader.getLoader(this, nameFilter);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the previous cursor, unlike swapCursor, so earlier search results
        // are not left open.
        listAudioAdapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Drops the cursor so the adapter holds nothing once the loader's data is no longer valid.
        listAudioAdapter.changeCursor(null);
    }

    private void handleMusicSelection(String uri) {
        startRingdroidEditor(uri);
    }

    /**
     * Maps the category name to a Category constant. Each of the four editor cases starts its
     * activity for result with request code 1, ACTION_EDIT, the row's URI as data and the
     * get-content flag. FETCH_DATA instead hands the URI straight back to the caller.
     */
    private void startRingdroidEditor(String uri) {
        try {
            Category mCategory = Category.valueOf(category);
            switch (mCategory) {
                case CUTTER:
                    Intent intent = new Intent(this, AudioCutterActivity.class);
                    intent.setAction(Intent.ACTION_EDIT);
                    intent.setData(Uri.parse(uri));
                    intent.putExtra("was_get_content_intent", mWasGetContentIntent);
                    startActivityForResult(intent, 1);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    break;
                case MERGER:
                    Intent intent1 = new Intent(this, AudioMergerActivity.class);
                    intent1.setAction(Intent.ACTION_EDIT);
                    intent1.setData(Uri.parse(uri));
                    intent1.putExtra("was_get_content_intent", mWasGetContentIntent);
                    startActivityForResult(intent1, 1);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    break;
                case CONVERTER:
                    Intent intent2 = new Intent(this, AudioConverterActivity.class);
                    intent2.setAction(Intent.ACTION_EDIT);
                    intent2.setData(Uri.parse(uri));
                    intent2.putExtra("was_get_content_intent", mWasGetContentIntent);
                    startActivityForResult(intent2, 1);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    break;
                case AMPLIFIER:
                    Intent intent3 = new Intent(this, AmplifierActivity.class);
                    intent3.setAction(Intent.ACTION_EDIT);
                    intent3.setData(Uri.parse(uri));
                    intent3.putExtra("was_get_content_intent", mWasGetContentIntent);
                    startActivityForResult(intent3, 1);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    break;
                case FETCH_DATA:
                    returnRingtone(uri);
                    break;

            }
        } catch (Exception e) {
            Log.e("Ringtone", "Couldn't start editor");
        }
    }

    /**
     * A null URI becomes an empty Uri so setData still gets a value. The caller receives RESULT_OK
     * and this activity closes.
     */
    private void returnRingtone(String mUri) {
        Intent resultIntent = new Intent();
        resultIntent.setData(Uri.parse(mUri == null ? "" : mUri));
        setResult(Activity.RESULT_OK, resultIntent);
        finish(); // close this activity
    }

    /**
     * Shows the controller in the playing state before playback begins, then stops the shared
     * player if needed and resets it so it accepts a new source. prepare is synchronous, so this
     * call blocks until the file is ready. Only IOException is handled here.
     */
    public void playAudio(String path, String title, String artist) {
        playingControllerView.setVisibility(View.VISIBLE);
        tvTitle.setText(title);
        tvArtist.setText(artist);
        equalizerView.animateBars();
        ivPlay.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pause_white_36dp));

        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }

                // reset returns the player to the idle state, the only state in which
                // setDataSource is allowed.
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(path);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            } catch (IOException e) {
                Log.e("@@@", "Couldn't play " + path, e);
                // Nothing plays, so the controller and the row show the play state.
                listAudioAdapter.setPlaying(false);
                ivPlay.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_play_white_36dp));
                equalizerView.stopBars();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) adView.destroy();
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }

            // A released player cannot be reused, so the field is nulled; playAudio checks for
            // null before touching it.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Path of the file last passed to assignContact or setDefaultRingtone. onSaveInstanceState
     * saves it and onCreate restores it.
     */
    String path;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The contact picker may outlive this instance, so its result finds the file here.
        outState.putString("path", path);
    }

    /**
     * Stores the path first because the contact picker answers later, in onActivityResult, and
     * that answer carries only the contact URI.
     */
    public void assignContact(final String path) {
        this.path = path;

        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        startActivityForResult(intent, CONTACT_CHOOSER_ACTIVITY_CODE);
    }

    /**
     * Request code that routes the picker's answer in onActivityResult; editors are started with
     * 1, which the switch there ignores.
     */
    public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 100;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returningData) {
        super.onActivityResult(requestCode, resultCode, returningData);

        switch (requestCode) {
            case CONTACT_CHOOSER_ACTIVITY_CODE:
                // With no returned data, for example when the picker is left without a choice,
                // nothing is assigned.
                if (returningData != null) {
                    Toast.makeText(this, "Selected Contact", Toast.LENGTH_SHORT).show();
                    Uri uri = returningData.getData();

                    // The last path segment is passed as the contact id that
                    // assignRingtoneToContact matches against _id.
                    String lastPathSegment = uri.getLastPathSegment();

                    assignRingtoneToContact(new File(path), lastPathSegment);

                }
                break;
        }
    }

    /**
     * Looks up MediaStore rows for the file's absolute path and puts the content URI of the one
     * flagged IS_RINGTONE into CUSTOM_RINGTONE. If no row is flagged, it deletes any row for that
     * path, inserts a new one marked as a ringtone, and uses the inserted URI instead. Finally it
     * updates the contact whose _id equals id.
     */
    public void assignRingtoneToContact(File file, String id) {

        ContentValues values = new ContentValues();
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.Audio.Media.IS_RINGTONE,}, MediaStore.MediaColumns.DATA + " = ?",
                new String[]{file.getAbsolutePath()}, null);
        String uriString = null;
        if (cursor != null) {
            int idColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int pathColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int ringTone = cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE);
            boolean found = false;
            // When several matching rows are flagged, the last one wins, because each overwrites
            // uriString and the CUSTOM_RINGTONE value.
            while (cursor.moveToNext()) {
                String path = cursor.getString(pathColumnIndex);
                if (cursor.getString(ringTone) != null && cursor.getString(ringTone).equals("1")) {
                    // Is the found audio file: The ringtone
                    found = true;
                    Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                    // Getting the ringtone's URI
                    uriString = Uri.withAppendedPath(contentUri, cursor.getString(idColumnIndex)).toString();
                    values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uriString);
                }
            }
            cursor.close();
            if (!found) {
                //Hack - Force media scanner to scan the file
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                Uri audiouri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                ContentValues ringtoneValues = new ContentValues();
                // Deletes any unflagged row already recorded for this path, so the insert below
                // leaves a single row for it.
                getContentResolver().delete(audiouri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                ringtoneValues.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                ringtoneValues.put(MediaStore.MediaColumns.SIZE, file.length());
                ringtoneValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                ringtoneValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);

                Uri newUri = this.getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), ringtoneValues);
                uriString = newUri.toString();
                values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uriString);
                Log.i("LOG", "uriString: " + uriString);
            }
        }
        // Applies the collected CUSTOM_RINGTONE value to the contact row whose _id equals the
        // picked id.
        resolver.update(ContactsContract.Contacts.CONTENT_URI, values, "_id = " + id, null);

        Toast.makeText(ListAudioActivity.this, "Successful!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Remembers the path in the shared field too, then defers to the File overload.
     */
    public void setDefaultRingtone(String path) {
        this.path = path;
        setDefaultRingtone(new File(path));
    }

    /**
     * Reuses the MediaStore row for this path if it is already flagged as a ringtone. Otherwise it
     * inserts a new row flagged as ringtone, alarm and notification, with the app name as artist.
     * The resulting URI becomes the system default ringtone; setActualDefaultRingtoneUri writes
     * system settings, which needs the WRITE_SETTINGS permission.
     */
    public void setDefaultRingtone(File file) {
        ContentValues contentValues = new ContentValues();
        ContentResolver mediaStoreContentResolver = getContentResolver();
        Cursor cursor = mediaStoreContentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns._ID,
                MediaStore.Audio.Media.IS_RINGTONE}, MediaStore.MediaColumns.DATA + " = ?",
                new String[]{file.getAbsolutePath()}, null);
        Uri newUri = null;
        boolean isExisted = false;
        if (cursor != null) {
            int idColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int pathColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int ringTone = cursor.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE);

            while (cursor.moveToNext()) {
                String path = cursor.getString(pathColumnIndex);
                // The flag is read as a string and compared with "1". If more than one row is
                // flagged, the last one's URI is kept.
                if (cursor.getString(ringTone) != null && cursor.getString(ringTone).equals("1")) {
                    isExisted = true;
                    Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                    newUri = Uri.withAppendedPath(contentUri, cursor.getString(idColumnIndex));
                }
            }
            cursor.close();
        }

        if (isExisted) {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, newUri);

        } else {
            contentValues.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            contentValues.put(MediaStore.Audio.Media.ARTIST, getResources().getString(R.string.app_name));
            contentValues.put(MediaStore.MediaColumns.SIZE, file.length());
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
            contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            // The URI returned by insert identifies the new row and is what becomes the default
            // ringtone.
            Uri uri = mediaStoreContentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
        }
    }

    /**
     * title is used only when a new MediaStore row has to be inserted.
     */
    public void setAlarmSound(String path, String title) {
        setDefaultAlarm(new File(path), title);
    }

    /**
     * Same lookup-or-insert flow as setDefaultRingtone, but matched on IS_ALARM, titled with the
     * given title instead of an artist, and applied as TYPE_ALARM.
     */
    public void setDefaultAlarm(File file, String title) {
        ContentValues contentValues = new ContentValues();
        ContentResolver mediaStoreContentResolver = getContentResolver();
        Cursor cursor = mediaStoreContentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns._ID,
                MediaStore.Audio.Media.IS_ALARM}, MediaStore.MediaColumns.DATA + " = ?",
                new String[]{file.getAbsolutePath()}, null);
        Uri newUri = null;
        boolean isExisted = false;
        if (cursor != null) {
            int idColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int pathColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int alarmColumnIndex = cursor.getColumnIndex(MediaStore.Audio.Media.IS_ALARM);

            while (cursor.moveToNext()) {
                String path = cursor.getString(pathColumnIndex);
                if (cursor.getString(alarmColumnIndex) != null && cursor.getString(alarmColumnIndex).equals("1")) {
                    isExisted = true;
                    Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
                    newUri = Uri.withAppendedPath(contentUri, cursor.getString(idColumnIndex));
                }
            }
            cursor.close();
        }

        if (isExisted) {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, newUri);

        } else {
            contentValues.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            contentValues.put(MediaStore.MediaColumns.TITLE, title);
            contentValues.put(MediaStore.MediaColumns.SIZE, file.length());
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            contentValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
            contentValues.put(MediaStore.Audio.Media.IS_ALARM, true);
            contentValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
            Uri uri = this.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, uri);
        }
    }

    /**
     * AppUtils.getUri turns the file into a URI, and FLAG_GRANT_READ_URI_PERMISSION lets the
     * receiving app read it. The chooser lets the user pick that app.
     */
    public void shareFile(String path) {
        Uri uri = AppUtils.getUri(new File(path), this);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(Intent.createChooser(intent, "Share Sound File"));
    }

    /**
     * On success, AppUtils.notifySystem is told about the removed path; on failure, a toast is
     * shown. notifyDataSetChanged only rebinds rows from the current cursor and does not requery
     * it.
     */
    public void deleteAudio(String path) {
        Uri uri = AppUtils.getRingtoneUri(this, path);
        boolean isRemoved = FileUtils.deleteFile(path);

        if (isRemoved) {
            AppUtils.notifySystem(ListAudioActivity.this, path);
        } else {
            Toast.makeText(this, "Delete failed!", Toast.LENGTH_SHORT).show();
        }

        listAudioAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so this back transition replaces the default finish animation.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

}
