/*
 * Lists favourite products as cards showing the shop name and logo, location, creation time, first
 * image, name, points and a heart icon. The adapter's list is never null: the constructor
 * substitutes an empty list, addProducts and removeProduct change it in place, and clearProduct
 * replaces it, each followed by a full refresh. Binding rewrites the ISO timestamp as
 * day/month/year with time and picks Thai or English place names from the app language. Taps on
 * the heart and on the card go to the optional OnActionListener as dislike and viewProduct.
 */
package th.co.calvino.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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

public class FavoriteProductAdapter extends RecyclerView.Adapter<FavoriteProductAdapter.ViewHolder>{
    private Context mContext;
    private List<Product> mProducts;
    private SimpleDateFormat inSDF;
    private SimpleDateFormat outSDF;
    private OnActionListener mListener;

    public FavoriteProductAdapter(Context context, List<Product> products, OnActionListener listener){
        mContext = context;
        mProducts = products;
        if(mProducts == null){
            mProducts = new ArrayList<>();
        }

        // The XXX offset letter is not accepted on every Android version. When the constructor
        // rejects it with IllegalArgumentException, the pattern without an offset is used instead.
        try {
            inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        } catch (IllegalArgumentException ex){
            inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }
        outSDF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        mListener = listener;

        Log.i("TAG_DEBUG_FAV_PROD", "INITIAL: " + mProducts.size());
    }

    public void addProducts(List<Product> items){
        Log.i("TAG_DEBUG_FAV_PROD", "BEFORE ADD: " + mProducts.size());
        // Appends in place, so a list given to the constructor grows as well; the log lines before
        // and after differ by items.size().
        mProducts.addAll(items);
        Log.i("TAG_DEBUG_FAV_PROD", "TOTAL ADDED: " + items.size() + " AFTER: " + mProducts.size());

        notifyDataSetChanged();
    }

    public void removeProduct(Product product){
        // List.remove(Object) drops the first element that equals product. If none matches, the
        // list is unchanged but all rows are still rebound.
        this.mProducts.remove(product);
        notifyDataSetChanged();
    }

    public void clearProduct(){
        // A fresh list is assigned instead of clearing the old one, so a list the caller passed in
        // keeps its items.
        mProducts = new ArrayList<Product>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mProducts.size();
    }

    @Override
    public FavoriteProductAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_product_item_picasso, parent, false);
        return new FavoriteProductAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Held as final so the click handlers below report the product bound here.
        final Product product = mProducts.get(position);
        holder.lblShopName.setText(product.getShop().getName());

        // The address is cleared when there is no district, but a present district still requires
        // a province.
        if (product.getDistrict() != null) {
            if (MyApplication.getInstance().getLang().equals("th")) {
                holder.lblAddress.setText(product.getDistrict().getName_th() + " " + product.getProvince().getName_th());
            } else {
                holder.lblAddress.setText(product.getDistrict().getName_en() + " " + product.getProvince().getName_en());
            }
        } else {
            holder.lblAddress.setText("");
        }

        // The created string is parsed with inSDF and rewritten with outSDF as dd/MM/yyyy HH:mm.
        // If it cannot be parsed, the raw string is shown and the stack trace is printed.
        try {
            holder.lblCreated.setText(outSDF.format(inSDF.parse(product.getCreated())));
        } catch (ParseException e) {
            holder.lblCreated.setText(product.getCreated());
            e.printStackTrace();
        }

        // The picture and the logo are cleared when there is none, so a recycled row does not keep
        // the previous product's.
        if (product.getImages().size() > 0) {
            Picasso.with(mContext).load(product.getImages().get(0).getMedium()).into(holder.imgItem);
        } else {
            holder.imgItem.setImageBitmap(null);
        }
        if(product.getShop().getProfileImage() != null){
            Picasso.with(mContext).load(product.getShop().getProfileImage().getSmall()).into(holder.imgLogo);
        } else {
            holder.imgLogo.setImageBitmap(null);
        }

        holder.lblName.setText(product.getName());

        // Groups the points in threes with commas and no decimals, so 1234567 becomes 1,234,567
        // and 950 stays 950.
        DecimalFormat myFormatter = new DecimalFormat("#,###,###");
        holder.lblPoint.setText(myFormatter.format(product.getPoint()));

        // A null or empty follow id shows the plain heart; any other value shows the orange one.
        if(TextUtils.isEmpty(product.getProduct_follow_id())){
            holder.imgHeart.setImageResource(R.drawable.icon_heart_product);
        } else {
            holder.imgHeart.setImageResource(R.drawable.icon_heart_product_orange);
        }

        holder.imgHeart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the heart reports dislike for the bound product, whichever icon is
                // shown; with no listener the tap is ignored.
                if(mListener == null){return;}
                mListener.dislike(product);
            }
        });


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener == null){return;}
                mListener.viewProduct(product);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView lblShopName;
        private final TextView lblCreated;
        private final TextView lblAddress;
        private final TextView lblName;
        private final TextView lblPoint;
        private final ImageView imgLogo;
        private final ImageView imgItem;
        private final ImageView imgHeart;

        public ViewHolder(View view) {
            super(view);
            lblShopName = (TextView)     view.findViewById(R.id.lblShopName);
            lblCreated = (TextView)     view.findViewById(R.id.lblCreated);
            lblAddress = (TextView)     view.findViewById(R.id.lblAddress);
            lblName = (TextView)     view.findViewById(R.id.lblName);
            lblPoint = (TextView)     view.findViewById(R.id.lblPoint);

            imgLogo = (ImageView)   view.findViewById(R.id.imgLogo);
            imgItem = (ImageView)   view.findViewById(R.id.imgItem);
            imgHeart = (ImageView)   view.findViewById(R.id.imgHeart);
        }
    }

    /**
     * Row callbacks: binding here calls dislike from the heart and viewProduct from the card, and
     * does not call like.
     */
    public interface OnActionListener {
        void like(Product item);
        void dislike(Product item);
        void viewProduct(Product item);
    }
}
