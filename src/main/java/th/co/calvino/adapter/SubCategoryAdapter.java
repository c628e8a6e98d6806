/*
 * Feeds a three-column grid of sub-categories and pads the end with blank cells so that the last
 * row is always full. getCount works out the padding, getItem returns null for any padded
 * position, and getView draws either a category or a blank cell from that. setCategories swaps in
 * a new list and redraws the grid.
 */
package th.co.calvino.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import th.co.calvino.R;
import th.co.calvino.model.Category;

public class SubCategoryAdapter extends BaseAdapter {
    private Context mContext;
    private List<Category> mCategories;
    /**
     * Set as a side effect of each getCount call; it holds 3 when no padding is needed.
     */
    private int fillerNum;

    public SubCategoryAdapter(Context context, List<Category> subCategories){
        this.mContext = context;
        this.mCategories = subCategories;
    }

    public void setCategories(List<Category> categories){
        this.mCategories = categories;
        notifyDataSetChanged();
    }

    @Override
    public int getCount(){
        if(mCategories == null){
            return 0;
        }
        // Pad with empty cells so the grid fills complete rows of three
        fillerNum = 3 - mCategories.size()%3;
        if(fillerNum == 3){
            return mCategories.size();
        }else{
            return mCategories.size() + fillerNum;
        }
    }

    @Override
    public Category getItem(int index){
        // Padded positions lie past the end of the list and give null, which getView treats as a
        // blank cell.
        if(index < mCategories.size()) {
            return mCategories.get(index);
        }else{
            return null;
        }
    }

    @Override
    public long getItemId(int index){
        // Every item reports id 0.
        return 0;
    }

    public class ViewHolder{
        public ImageView img;
        public TextView lbl;
        public View rootView;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent){
        ViewHolder holder = null;
        if(view == null){
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.row_sub_category, parent, false);
            holder.img = view.findViewById(R.id.img);
            holder.lbl = view.findViewById(R.id.lbl);
            holder.rootView = view.findViewById(R.id.rootView);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The holder is stored on the view, so a recycled view that is passed back in later yields
        // the same holder.
        view.setTag(holder);

        if (getItem(index) != null) {
            Category category = getItem(index);
            Picasso.with(mContext).load(category.getImage()).into(holder.img);
            holder.lbl.setText(category.getName());
        }else{
            // Blank cells cancel a pending load and clear both the image and the text, so a reused
            // view does not keep or later get an old category.
            Picasso.with(mContext).cancelRequest(holder.img);
            holder.img.setImageBitmap(null);
            holder.lbl.setText("");
        }
        return view;
    }

}
