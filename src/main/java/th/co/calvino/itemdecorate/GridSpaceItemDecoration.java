/*
 * Gives each grid cell offsets from its adapter position so that every column ends up the same
 * width. The column is the position modulo the span count, and the spacing is split between the
 * right side of one cell and the left side of the next.
 */
package th.co.calvino.itemdecorate;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces the columns of a grid evenly; with includeEdge the outer edges get the same spacing.
 */
public class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int mSpanCount;
    private int mSpacing;
    private boolean mIncludeEdge;

    public GridSpaceItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.mSpanCount = spanCount;
        this.mSpacing = spacing;
        this.mIncludeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % mSpanCount;
        if (mIncludeEdge) {
            // Example with 3 columns, spacing 30 and edges: the left/right offsets are 30/10,
            // 20/20 and 10/30, so each inner gap and each outer edge is 30.
            outRect.left = mSpacing - column * mSpacing / mSpanCount;
            outRect.right = (column + 1) * mSpacing / mSpanCount;
            if (position < mSpanCount) {
                outRect.top = mSpacing;
            }
            outRect.bottom = mSpacing;
        } else {
            outRect.left = column * mSpacing / mSpanCount;
            outRect.right = mSpacing - (column + 1) * mSpacing / mSpanCount;
            // Without edges, only rows after the first get top spacing, so the grid starts flush
            // with the list.
            if (position >= mSpanCount) {
                outRect.top = mSpacing;
            }
        }
    }
}
