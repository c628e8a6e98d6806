/*
 * Binds products into list rows showing shop name and logo, district and province in the app's
 * current language, the first product image, name, points, creation time and a saved-state heart.
 * Row taps, the view button, the call button and the heart report the bound product to an
 * OnProductActionListener. The heart chooses like or dislike by whether the product has a follow
 * id. The constructor replaces a null list with an empty one, which is why getItemCount reads the
 * list directly; addProducts refreshes the rows itself. Optional fields clear their views when
 * absent because rows are recycled.
 */
package th.co.calvino.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import th.co.calvino.R;
import th.co.calvino.app.MyApplication;
import th.co.calvino.model.Product;

public class ProductItemAdapter extends RecyclerView.Adapter<ProductItemAdapter.ViewHolder> {

    private Context mContext;
    private List<Product> mProducts;
    private OnProductActionListener mListener;

    private SimpleDateFormat inSDF;
    private SimpleDateFormat outSDF;

    /**
     * Starts with an empty list that addProducts or setProducts fill later.
     */
    public ProductItemAdapter(Context context, OnProductActionListener listener) {
        this(context, new ArrayList<Product>(), listener);
    }

    public ProductItemAdapter(Context context, List<Product> products, OnProductActionListener listener) {
        super();
        mContext = context;
        mProducts = products;

        if (mProducts == null) {
            mProducts = new ArrayList<>();
        }

        mListener = listener;

        // Relies on the exception alone to pick the pattern. A platform that rejects the XXX
        // offset letter falls back to a pattern without it. That pattern's parse ignores any
        // trailing offset and reads the time in the device's default zone.
        try {
            inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

        } catch (IllegalArgumentException e) {
            inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }

        outSDF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    }

    public void addProducts(List<Product> products) {
        mProducts.addAll(products);
        notifyDataSetChanged();
    }

    public void setProducts(List<Product> products) {
        mProducts = products;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mProducts.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_product_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Product product = mProducts.get(position);

        // Without a shop the name is cleared, so a recycled row does not show the previous value;
        // the address below behaves the same way.
        if (product.getShop() != null) {
            holder.lblShopName.setText(product.getShop().getName());
        } else {
            holder.lblShopName.setText("");
        }

        if (product.getDistrict() != null && product.getProvince() != null) {
            // Thai names are used only when the app language equals "th"; any other language gets
            // the English names. District comes first, then province, joined by one space.
            if (MyApplication.getInstance().getLang().equals("th")) {
                holder.lblAddress.setText(product.getDistrict().getName_th() + " " + product.getProvince().getName_th());

            } else {
                holder.lblAddress.setText(product.getDistrict().getName_en() + " " + product.getProvince().getName_en());
            }
        } else {
            holder.lblAddress.setText("");
        }

        if (TextUtils.isEmpty(product.getProduct_follow_id())) {
            holder.imgHeart.setImageResource(R.drawable.icon_heart_product);

        } else {
            holder.imgHeart.setImageResource(R.drawable.icon_heart_product_orange);
        }

        // Shows day/month/year hours:minutes, or the raw server text when it does not match the
        // input pattern.
        try {
            holder.lblCreated.setText(outSDF.format(inSDF.parse(product.getCreated())));

        } catch (ParseException e) {
            holder.lblCreated.setText(product.getCreated());
            e.printStackTrace();
        }

        // A product without images, or a shop without a logo, clears the view, so a recycled row
        // does not keep the previous product's.
        if (product.getImages().size() > 0) {
            Picasso.with(mContext).load(product.getImages().get(0).getMedium()).into(holder.imgItem);
        } else {
            holder.imgItem.setImageBitmap(null);
        }

        if (product.getShop() != null && product.getShop().getProfileImage() != null) {
            Picasso.with(mContext).load(product.getShop().getProfileImage().getSmall()).into(holder.imgLogo);
        } else {
            holder.imgLogo.setImageBitmap(null);
        }

        holder.lblName.setText(product.getName());

        // Groups thousands and drops decimals, e.g. 1234567 shows as "1,234,567" where the
        // locale's separator is a comma.
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        holder.lblPoint.setText(formatter.format(product.getPoint()));

        holder.imgHeart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == mListener) {
                    return;
                }

                // Decided at click time by the same follow-id test that chose the icon: an empty
                // id means like, otherwise dislike.
                if (TextUtils.isEmpty(product.getProduct_follow_id())) {
                    mListener.onLike(product);

                } else {
                    mListener.onDislike(product);
                }
            }
        });

        // The whole row and the view button below both lead to onViewClick.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == mListener) {
                    return;
                }

                mListener.onViewClick(product);
            }
        });

        // Only the call button reports onCallClick; acting on it is left to the listener.
        holder.btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == mListener) {
                    return;
                }

                mListener.onCallClick(product);
            }
        });

        holder.btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == mListener) {
                    return;
                }

                mListener.onViewClick(product);
            }
        });
    }

    /**
     * Holds the row's views, looked up once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView lblPoint;
        private final TextView lblCreated;
        private final TextView lblAddress;
        private final TextView lblShopName;
        private final TextView lblName;

        private final ImageView imgLogo;
        private final ImageView imgItem;
        private final ImageView imgHeart;

        private final View btnCall;
        private final View btnView;

        public ViewHolder(View itemView) {
            super(itemView);
            lblShopName = itemView.findViewById(R.id.lblShopName);
            lblCreated = itemView.findViewById(R.id.lblCreated);
            lblAddress = itemView.findViewById(R.id.lblAddress);
            lblName = itemView.findViewById(R.id.lblName);
            lblPoint = itemView.findViewById(R.id.lblPoint);
            imgLogo = itemView.findViewById(R.id.imgLogo);
            imgItem = itemView.findViewById(R.id.imgItem);
            imgHeart = itemView.findViewById(R.id.imgHeart);
            btnCall = itemView.findViewById(R.id.btnCall);
            btnView = itemView.findViewById(R.id.btnView);
        }
    }

    /**
     * Callbacks for the row actions; every one receives the product bound to the row.
     */
    public interface OnProductActionListener {
        void onCallClick(Product product);

        void onViewClick(Product product);

        void onLike(Product product);

        void onDislike(Product product);
    }
}
