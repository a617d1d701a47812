/*
 * Binds a list of CategoryItem entries to tiles inflated from item_category, setting each tile's
 * image resource and label text. A tap goes to a ClickListener that can be set after construction.
 * The listener is read at tap time, so setting it after binding still takes effect, and with none
 * set a tap does nothing. The adapter keeps the list it was given rather than a copy, so later
 * changes to that list need the adapter notified.
 */
package com.dalverio.mp3cutterjoiner;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * The main screen's tiles: each shows its image and label, and a tap reports the tile's position.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    /**
     * Receives the tapped tile's view and its current adapter position.
     */
    public interface ClickListener {
        void onClick(View view, int position);
    }

    private final Context context;
    private final List<CategoryItem> items;
    private ClickListener clickListener;

    public CategoryAdapter(Context context, List<CategoryItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        // The item is looked up by position on every bind, so a recycled holder always shows the
        // entry it is now bound to.
        CategoryItem item = items.get(position);
        holder.image.setImageResource(item.image);
        holder.label.setText(item.data);
        // The position is read from the holder at tap time rather than captured from the position
        // argument, so a tile that moved after binding reports where it is now. It can be
        // RecyclerView.NO_POSITION (-1) if the item was removed before the tap was handled.
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the two views found once at inflation, so binding never searches the view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView label;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_icon);
            label = itemView.findViewById(R.id.name);
        }
    }
}
