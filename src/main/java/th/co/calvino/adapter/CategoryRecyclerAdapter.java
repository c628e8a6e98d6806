/*
 * Grid adapter over a list of categories: each row shows the category's name and its image loaded
 * by Picasso. onBindViewHolder sets a click listener on the row that hands the category bound at
 * that moment to the listener. setCategories swaps the list and redraws every row.
 */
package th.co.calvino.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.List;

import th.co.calvino.R;
import th.co.calvino.model.Category;

/**
 * A grid of categories, each with a name and an image. A tap reports the category to the listener.
 */
public class CategoryRecyclerAdapter extends RecyclerView.Adapter<CategoryRecyclerAdapter.ViewHolder> {
    /**
     * Used both to inflate rows and as the Picasso context.
     */
    private Context mContext;
    private List<Category> mCategories;
    private OnItemClickListener mListener;

    public CategoryRecyclerAdapter(Context context, List<Category> categories, OnItemClickListener listener) {
        this.mContext = context;
        this.mCategories = categories;
        this.mListener = listener;
    }

    /**
     * Keeps the given list object rather than a copy, then redraws all rows; null empties the grid
     * because getItemCount then returns 0.
     */
    public void setCategories(List<Category> categories) {
        this.mCategories = categories;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated into the parent without attaching; RecyclerView attaches the row itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.row_sub_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Category category = mCategories.get(position);
        holder.lbl.setText(category.getName());
        Picasso.with(mContext).load(category.getImage()).into(holder.img);
        // Set on every bind so a recycled row reports its current category, not the one it showed
        // before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, taps do nothing.
                if (mListener != null)
                    mListener.onItemClick(category);
            }
        });
    }

    @Override
    public int getItemCount() {
        if (mCategories != null)
            return mCategories.size();
        return 0;
    }

    /**
     * Holds the row's two views so binding does not look them up again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView img;
        public TextView lbl;

        public ViewHolder(View view) {
            super(view);
            this.img = view.findViewById(R.id.img);
            this.lbl = view.findViewById(R.id.lbl);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Category item);
    }
}
