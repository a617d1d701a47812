/*
 * Computes the spacing around each cell of a grid RecyclerView so that every column ends up the
 * same width. The column comes from the adapter position modulo the span count. With includeEdge
 * set, the outer edges and the top row also get a full gap.
 */
package com.dalverio.mp3cutterjoiner;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    /**
     * @param spanCount : No of columns
     * @param spacing : Gap between two item
     * @param includeEdge : Indicate the edge column
     */
    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view); // item position
        int column = position % spanCount; // item column

        if (includeEdge) {
            // Example with spacing 100 and spanCount 2: column 0 gets left 100 and right 50, and
            // column 1 gets left 50 and right 100, so each pair of neighbours adds up to 100.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            if (position < spanCount)  {// top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom
        } else {
            // Example with spacing 100 and spanCount 2, as MainActivity uses: column 0 gets left 0
            // and right 50, and column 1 gets left 50 and right 0. Integer division truncates when
            // spacing is not a multiple of spanCount.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (position >= spanCount)  {
                outRect.top = spacing; // item top
            }
        }
    }
}
