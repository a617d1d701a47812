/*
 * Binds each row of the audio cursor to a list item and marks the row being previewed with an
 * animated or stopped equalizer. Columns are read by position: 0 id, 1 path, 2 title, 3 artist, 4
 * album. Each row's more button opens a popup whose choices call public methods of the owning
 * ListAudioActivity. The play choice sets playingId and the activity sets isPlaying; both are read
 * on the next rebind.
 */
package com.dalverio.mp3cutterjoiner.audio_list;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalverio.mp3cutterjoiner.EqualizerView;
import com.dalverio.mp3cutterjoiner.R;
import com.dalverio.mp3cutterjoiner.utils.FileUtils;

public class ListAudioAdapter extends CursorAdapter {

    /**
     * The owning activity, typed concretely so popup choices can call its playback and ringtone
     * methods.
     */
    ListAudioActivity context;

    /**
     * Id (column 0) of the row last chosen to play. It is null until then, so no row shows the
     * equalizer.
     */
    private String playingId;
    /**
     * Starts true because the first play choice starts playback without calling setPlaying.
     */
    private boolean isPlaying = true;

    public ListAudioAdapter(ListAudioActivity context, Cursor c) {
        super(context, c);

        this.context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.ringtone_select_item, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);
        // Stored as the view's tag so bindView reuses the already looked-up views of recycled
        // rows.
        view.setTag(viewHolder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.bind(cursor);
        // Both branches set both views' visibility because a recycled row may still carry the
        // other state.
        if (playingId != null && cursor.getString(0).equals(playingId)){
            viewHolder.ivMusic.setVisibility(View.INVISIBLE);
            viewHolder.equalizerView.setVisibility(View.VISIBLE);
            if (isPlaying){
                viewHolder.equalizerView.animateBars();
            }else {
                viewHolder.equalizerView.stopBars();
            }
        } else {
            viewHolder.equalizerView.setVisibility(View.INVISIBLE);
            viewHolder.ivMusic.setVisibility(View.VISIBLE);
        }

        // Captured as finals so the click listener keeps this row's values after the cursor moves
        // to other rows.
        final String id = cursor.getString(0);
        final String path = cursor.getString(1);
        final String title = cursor.getString(2);
        final String artist = cursor.getString(3);

        viewHolder.ivMore.setOnClickListener(v -> showMenu(viewHolder.ivMore, id, path, title, artist, viewHolder));
    }

    public void showMenu(View anchor, String id, String path, String title, String artist, ViewHolder viewHolder) {
        PopupMenu popup = new PopupMenu(context, anchor);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.play:
                        playingId = id;
                        context.playAudio(path, title, artist);
                        notifyDataSetChanged();
                        break;
                    case R.id.set_ringtone:
                        context.setDefaultRingtone(path);
                        break;
                    case R.id.assign_contact:
                        context.assignContact(path);
                        break;
                    case R.id.alarmSound:
                        context.setAlarmSound(path, title);
                        break;
                    case R.id.share:
                        context.shareFile(path);
                        break;
                    case R.id.delete:
                        context.deleteAudio(path);
                        break;
                    default:
                        break;
                }
                // Returning false reports the click as not consumed; the chosen action has already
                // run by this point.
                return false;
            }
        });

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.audio_item, popup.getMenu());
        popup.show();
    }

    public String getPlayingId() {
        return playingId;
    }

    public void setPlayingId(String playingId) {
        this.playingId = playingId;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean playing) {
        isPlaying = playing;
    }

    private class ViewHolder {
        ImageView ivMusic;
        TextView tvTitle;
        TextView tvArtist;
        TextView tvAlbum;
        ImageView ivMore;
        EqualizerView equalizerView;

        public ViewHolder(View itemView) {
            tvTitle = itemView.findViewById(R.id.tv_title);
            tvArtist = itemView.findViewById(R.id.tv_artist);
            tvAlbum = itemView.findViewById(R.id.tv_album);
            ivMore = itemView.findViewById(R.id.ib_more);
            ivMusic = itemView.findViewById(R.id.ic_music);
            equalizerView = itemView.findViewById(R.id.equalizer);
        }

        public void bind(Cursor cursor) {
            if (cursor != null) {
                String title = cursor.getString(2);
                String artist = cursor.getString(3);
                String album = cursor.getString(4);
                String path = cursor.getString(1);

                // A missing or empty title falls back to the file name without its extension.
                String name = TextUtils.isEmpty(title) ? FileUtils.getNameWithoutExtension(path) : title;
                tvTitle.setText(name);
                tvArtist.setText(artist);
                tvAlbum.setText(album);
            }

        }
    }
}
