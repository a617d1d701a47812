/*
 * Backs a list view with a plain List and leaves row creation and filling to subclasses. getView
 * calls newView only when no recycled view is passed in, then calls bindView on every row. A null
 * list counts as empty. changeList swaps the list and remove deletes from it, and both notify
 * observers so the list view redraws.
 */
package com.dalverio.mp3cutterjoiner.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Iterator;
import java.util.List;

public abstract class BindAdapter<T> extends BaseAdapter {

    private List<T> mItems;
    private Context mContext;


    /**
     * The list is stored as given, so later changes through getListItems or remove act on the
     * caller's list.
     */
    BindAdapter(Context context, List<T> items) {

        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {

        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public T getItem(int position) {

        // Returns null for a position past the end, so bindView must cope with a null item.
        return mItems != null && position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Recycled views skip newView and are only rebound, so bindView must reset every field
            // it sets.
            convertView = newView(mContext, position, parent);
        }

        bindView(convertView, mContext, getItem(position));
        return convertView;
    }


    public abstract View newView(Context context, int position, ViewGroup parent);

    public abstract void bindView(View view, Context context, T item);


    /**
     * Get the List<item> being used by this {@link BindAdapter}.
     *
     * @return The List<item>
     */
    public List<T> getListItems() {

        return mItems;
    }


    /**
     * Get the {@link Context}
     *
     * @return The Context this adapter was created with
     */
    public Context getContext() {

        return mContext;
    }

    public void changeList(List<T> items) {

        mItems = items;
        notifyDataSetChanged();
    }

    public boolean remove(T item) {

        if (mItems == null) {
            return false;
        }

        // Matches by reference (==), not equals, and removes only the first match before
        // notifying.
        Iterator<T> iterator = mItems.iterator();
        while (iterator.hasNext()) {

            if (iterator.next() == item) {
                iterator.remove();
                notifyDataSetChanged();

                return true;
            }
        }

        return false;
    }
}
