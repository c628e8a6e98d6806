/*
 * Supplies a list-style view with one row per category, each showing a Picasso-loaded image, a
 * name and a background that marks the selected category. The selection lives in one field set
 * through selectCategory, which rebinds every visible row. getView then compares each row's
 * category id with the selected one to choose the background and the image tint. Rows are recycled
 * through a view holder stored as the view's tag.
 */
package th.co.calvino.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import th.co.calvino.R;
import th.co.calvino.model.Category;

public class MainCategoryAdapter extends BaseAdapter {

    private Context mContext;
    private List<Category> mCategories;

    /**
     * Dereferenced for every row in getView, so it must be set through selectCategory before the
     * list first draws rows.
     */
    private Category mSelectedCategory;

    public MainCategoryAdapter(Context context, List<Category> categories) {
        mContext = context;
        mCategories = categories;
    }

    @Override
    public int getCount() {
        return mCategories == null ? 0: mCategories.size();
    }

    @Override
    public Category getItem(int position) {
        return mCategories.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void selectCategory(Category category) {
        mSelectedCategory = category;

        // Rebinding all rows clears the highlight from the previously selected row as well as
        // setting it on the new one.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (null == convertView) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_main_category, parent, false);

            viewHolder = new ViewHolder ();
            viewHolder.img = convertView.findViewById(R.id.img);
            viewHolder.lbl = convertView.findViewById(R.id.lbl);
            viewHolder.rootView = convertView.findViewById(R.id.rootView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Needed after inflating so that a later recycle of this view can read the holder back
        // from the tag.
        convertView.setTag(viewHolder);

        final Category category = getItem(position);
        final ViewHolder finalHolder = viewHolder;
        // The tint is applied in the success callback because the loaded drawable only exists in
        // the view once Picasso finishes. On a failed load the tint is left unchanged.
        Picasso.with(mContext).load(category.getImage()).into(viewHolder.img, new Callback() {
            @Override
            public void onSuccess() {
                if (category.getId() == mSelectedCategory.getId()) {
                    DrawableCompat.setTint(DrawableCompat.wrap(finalHolder.img.getDrawable()), ContextCompat.getColor(mContext, R.color.theme_color));

                } else {
                    DrawableCompat.setTint(DrawableCompat.wrap(finalHolder.img.getDrawable()), ContextCompat.getColor(mContext, R.color.black));
                }
            }

            @Override
            public void onError() {

            }
        });

        if (category.getId() == mSelectedCategory.getId()) {
            viewHolder.rootView.setBackgroundResource(R.drawable.bg_main_category_selected);

        } else {
            viewHolder.rootView.setBackgroundResource(R.drawable.bg_main_category);
        }

        viewHolder.lbl.setText(category.getName());

        return convertView;
    }

    public class ViewHolder {
        public ImageView img;
        public TextView lbl;
        public View rootView;
    }


}
