/*
 * Binds App entries to tiles inflated from item_app. Each tile gets the description as text, an
 * icon loaded by Glide from app.icon, and a tap handler that opens the store page for the package
 * id in app.url. The adapter keeps the list it was given, so changes to that list need a notify.
 */
package com.dalverio.mp3cutterjoiner.linkapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalverio.mp3cutterjoiner.R;

import java.util.List;

/**
 * The exit dialog's horizontal list of apps: icon and description, and a tap opens the app's
 * store page as MoreAppAdapter's install button does.
 */
public class AppAdapter extends RecyclerView.Adapter<AppAdapter.ViewHolder> {

    private final List<App> apps;
    private final Context context;

    public AppAdapter(List<App> apps, Context context) {
        this.apps = apps;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_app, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The click lambda captures this app, so a tap opens the app that was bound to the tile
        // when it was last bound.
        final App app = apps.get(position);
        holder.description.setText(app.description);
        // Glide loads the icon asynchronously and replaces whatever request the recycled view had,
        // so a fast scroll never shows an earlier row's icon at the end.
        Glide.with(context).load(app.icon).into(holder.icon);
        holder.itemView.setOnClickListener(v -> {
            try {
                // Tries the market scheme first, which an installed store app handles.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.url)));
            } catch (ActivityNotFoundException anfe) {
                // With no app registered for market URIs, it falls back to the web page for the
                // same id, for example details?id=com.example.recorder.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app.url)));
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_icon);
            description = itemView.findViewById(R.id.name);
        }
    }
}
