package th.co.calvino.decoration;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves the same space (in pixels) around every item of a grid.
 */
public class RecyclerGridSpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int mSpace;

    public RecyclerGridSpaceItemDecoration(int space) {
        this.mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Half the space on every side, so two neighbours leave the full space between them. For
        // example, 16 gives 8 + 8, while the outer edges get only 8. An odd space rounds down: 5
        // gives 2 per side.
        outRect.set(mSpace / 2, mSpace / 2, mSpace / 2, mSpace / 2);
    }
}
