/*
 * Shows recommended products as small cards with the first image, name and points, and reports a
 * tapped card to an OnItemClickListener. A null list counts as empty. setProducts replaces the
 * list and rebinds all rows.
 */
package th.co.calvino.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.List;

import th.co.calvino.R;
import th.co.calvino.model.Product;

public class ProductRecommendAdapter extends RecyclerView.Adapter<ProductRecommendAdapter.ViewHolder> {

    private Context mContext;
    private List<Product> mProducts;
    private OnItemClickListener mListener;

    public ProductRecommendAdapter(Context context, List<Product> products, OnItemClickListener listener) {
        mContext = context;
        mProducts = products;
        mListener = listener;
    }


    @Override
    public int getItemCount() {
        return mProducts == null ? 0 : mProducts.size();
    }

    public void setProducts(List<Product> products) {
        mProducts = products;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_product_recommend, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Product product = mProducts.get(position);

        // Set on every bind so each card crops its image to fill the frame, whatever the layout
        // declares.
        holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The first image is shown; a product without images clears the picture.
        if (product.getImages().size() > 0) {
            Picasso.with(mContext).load(product.getImages().get(0).getMedium()).into(holder.imgItem);
        } else {
            holder.imgItem.setImageBitmap(null);
        }

        holder.lblName.setText(product.getName());

        // Groups thousands and drops decimals, e.g. 1234567 shows as "1,234,567" with a comma
        // separator.
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        holder.lblPoint.setText(formatter.format(product.getPoint()));

        // Does nothing when no listener was given; otherwise passes the product bound at this
        // position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null == mListener) {
                    return;
                }

                mListener.onItemClicked(product);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView lblPoint;
        private final TextView lblName;
        private final ImageView imgItem;

        public ViewHolder(View itemView) {
            super(itemView);

            lblName = itemView.findViewById(R.id.lblName);
            lblPoint = itemView.findViewById(R.id.lblPoint);
            imgItem = itemView.findViewById(R.id.imgItem);
        }
    }

    /**
     * Receives the product of the tapped card.
     */
    public interface OnItemClickListener {
        void onItemClicked(Product product);
    }
}
