/*
 * Binds a list of File objects to folder rows, with one TextView per row holding the folder name.
 * newView inflates a row and stores a ViewHolder in its tag, and bindView fetches that holder to
 * fill the row.
 */
package com.dalverio.mp3cutterjoiner.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalverio.mp3cutterjoiner.R;

import java.io.File;
import java.util.List;

public class FileExplorerAdapter extends BindAdapter<File> {

    public FileExplorerAdapter(Context context, List<File> dataSource) {
        super(context, dataSource);
    }

    @Override
    public View newView(Context context, int position, ViewGroup container) {
        View view = LayoutInflater.from(context).inflate(R.layout.dsd_folder_item, container, false);
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, Context context, File data) {
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.bind(data);
    }

    private class ViewHolder {
        TextView mFolderName;

        ViewHolder(View view) {
            mFolderName = (TextView) view.findViewById(R.id.folder_name);
        }

        /**
         * Null, hidden and non-directory entries leave the row's text unchanged.
         */
        void bind(File data) {
            if(data == null )
                return;

            if(data.isHidden() || !data.isDirectory()) {
                return;
            }

            mFolderName.setText(data.getName());
        }
    }
}
