/*
 * List adapter that shows each App as a row with its icon, its description text and an install
 * button that opens the app's store page. Rows are inflated from item_appstore only when no
 * recycled row is offered. Their view references are cached in a ViewHolder kept as the row's tag.
 * Every getView call then rebinds the text, icon and click listener for the current position.
 */
package com.dalverio.mp3cutterjoiner.linkapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalverio.mp3cutterjoiner.R;

import java.util.List;

public class MoreAppAdapter extends ArrayAdapter<App> {


    public MoreAppAdapter(@NonNull Context context, List<App> objects) {
        super(context, 0, objects);
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // Only a fresh row is inflated and given a ViewHolder; a recycled row already carries one
        // in its tag, so the cast below works in both cases.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_appstore, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            viewHolder.tvApp = (TextView) convertView.findViewById(R.id.name);
            viewHolder.btnInstall = (Button) convertView.findViewById(R.id.btn_install);
            convertView.setTag(viewHolder);

        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        final App app = getItem(position);


        holder.tvApp.setText(app.description);

        // Glide loads the icon URL into the reused ImageView, replacing whatever this row showed
        // for an earlier position.
        Glide.with(getContext())
                .load(app.icon)
                .into(holder.ivIcon);

        // The listener is set on every call so that a recycled row opens the app at its current
        // position rather than the one it showed before.
        holder.btnInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // app.url is used as a package id: the market scheme opens the store app, and if
                // no activity can handle it, the same id is opened on the Play Store web page
                // instead.
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.url)));
                } catch (ActivityNotFoundException anfe) {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app.url)));
                }
            }
        });





        return convertView;

    }


    private class ViewHolder {
        TextView tvApp;
        ImageView ivIcon;
        Button btnInstall;
    }

}
