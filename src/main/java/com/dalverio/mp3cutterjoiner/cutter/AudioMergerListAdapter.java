/*
 * Backs an AdapterView with a list of Music items. Each row shows the title in white and album art
 * loaded by Glide, with audio_icon as placeholder and fallback. Swappable lets the rows be
 * reordered by swapping positions. remove and filter drop entries, and every change that reaches
 * the list calls notifyDataSetChanged. getList hands out the live list, so changes made through it
 * need a refresh by the caller.
 */
package com.dalverio.mp3cutterjoiner.cutter;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.nhaarman.listviewanimations.util.Swappable;
import com.dalverio.mp3cutterjoiner.R;
import com.dalverio.mp3cutterjoiner.music.Music;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AudioMergerListAdapter extends BaseAdapter implements Swappable {
  private List<Music> mList = new ArrayList<>();
  private LayoutInflater mInflater;
  /**
   * Base URI for media-store album art. getView appends each item's album id to it.
   */
  private static final Uri ARTWORK_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");

  public AudioMergerListAdapter(Context context) {
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return mList.size();
  }

  @Override
  public Object getItem(int position) {
    // Out-of-range positions return null instead of throwing. getItemId and getView rely on this.
    if (position < 0 || position >= mList.size()) {
      return null;
    } else {
      return mList.get(position);
    }
  }

  /**
   * The id is the item's hashCode, so it follows the item when rows are swapped, which is what
   * hasStableIds promises. Equal items can share an id.
   */
  @Override
  public long getItemId(int position) {
    if (position < 0 || position >= mList.size()) {
      return -1;
    } else {
      Object obj = getItem(position);

      if (obj != null) {
        return obj.hashCode();
      }

      return -1;
    }
  }

  public void addItem(Music music){
    if (music == null){
      return;
    }
    mList.add(music);
    notifyDataSetChanged();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;

    // A recycled row reuses the ViewHolder stored in its tag, which avoids repeated findViewById
    // calls.
    if (convertView == null) {
      convertView = mInflater.inflate(R.layout.audio_grid_item, parent, false);

      viewHolder = new ViewHolder();
      viewHolder.item = convertView.findViewById(R.id.item);
      viewHolder.photo = convertView.findViewById(R.id.photo);
      viewHolder.tv_audio_title = convertView.findViewById(R.id.tv_audio_title);

      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }

    Music music = (Music) getItem(position);
    if (music != null) {
      viewHolder.tv_audio_title.setText(music.getName());
      viewHolder.tv_audio_title.setTextColor(Color.parseColor("#ffffff"));
      RequestOptions options = new RequestOptions()
              .placeholder(R.drawable.audio_icon)
              .error(R.drawable.audio_icon)
              .dontAnimate()
              .diskCacheStrategy(DiskCacheStrategy.NONE);

      Glide.with(parent.getContext())
              .setDefaultRequestOptions(options)
              .load(ContentUris.withAppendedId(ARTWORK_CONTENT_URI, music.getAlbumId()))
              .into(viewHolder.photo);
    }
    return convertView;
  }

  @Override
  public boolean hasStableIds() {
    return true;
  }

  @Override
  public void swapItems(int positionOne, int positionTwo) {
    Collections.swap(mList, positionOne, positionTwo);
    notifyDataSetChanged();
  }

  public void remove(int pos) {
    if (pos < mList.size() && pos >= 0) {
      mList.remove(pos);
      notifyDataSetChanged();
    }
  }

  /**
   * Returns the adapter's own list, not a copy.
   */
  public List<Music> getList() {
    return mList;
  }

  /**
   * The iterator's remove allows deleting during the walk. Items with an empty path or a file that
   * no longer exists are dropped, and the view is refreshed even when nothing was removed.
   */
  public void filter(){
    Iterator<Music> iterator = mList.iterator();
    while (iterator.hasNext()) {
      Music music = iterator.next();
      String path = music.getPath();
      if (TextUtils.isEmpty(path) || !new File(path).exists()) {
        iterator.remove();
      }
    }
    notifyDataSetChanged();
  }

  public void addItems(List<Music> list) {
    // A null or empty list is ignored and does not trigger a refresh.
    if (list == null || list.isEmpty()) {
      return;
    }
    mList.addAll(list);
    notifyDataSetChanged();
  }

  private class ViewHolder {
    RelativeLayout item;
    ImageView photo;
    TextView tv_audio_title;
  }

}
