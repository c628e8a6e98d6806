/*
 * Binds a scrolling feed of products into card rows with shop logo and name, member code, shop
 * type, product name, points, creation time, a save heart, an image carousel and expandable detail
 * text. Most user actions pass the bound Product or its Shop to a ProductFeedActionListener. The
 * shop type area is the exception: it builds a ShopByTypeFragment itself and hands it to the
 * hosting PortalActivity. The created timestamp is reformatted with two SimpleDateFormat instances
 * built once in the constructor and shared by all rows. Rows are recycled, so each bind resets
 * every view, including clearing the logo and refilling the carousel.
 */
package th.co.calvino.adapter;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.devs.readmoreoption.ReadMoreOption;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.imaginativeworld.whynotimagecarousel.ImageCarousel;
import org.imaginativeworld.whynotimagecarousel.listener.CarouselListener;
import org.imaginativeworld.whynotimagecarousel.listener.CarouselOnScrollListener;
import org.imaginativeworld.whynotimagecarousel.model.CarouselItem;

import th.co.calvino.PortalActivity;
import th.co.calvino.R;
import th.co.calvino.fragment.ShopByTypeFragment;
import th.co.calvino.model.Product;
import th.co.calvino.model.Shop;
import th.co.calvino.model.ShopType;

public class ProductFeedAdapter extends RecyclerView.Adapter<ProductFeedAdapter.ViewHolder> {

    private static final String TAG = "PRODUCTFEEDADAPTER";

    /**
     * Callbacks for row actions; onShopInfo receives the product's shop, and every other callback
     * receives the product shown in the row.
     */
    public interface ProductFeedActionListener {
        void onLike(Product product);

        void onDislike(Product product);

        void onView(Product product);

        void onShopInfo(Shop shop);
    }

    private Context mContext;
    private List<Product> mProducts;
    private final ProductFeedActionListener mListener;

    /**
     * Parses the server's created timestamp; outSDF renders it as day/month/year hours:minutes.
     */
    private SimpleDateFormat inSDF;
    private SimpleDateFormat outSDF;

    public ProductFeedAdapter(
            final Context context,
            final List<Product> products,
            final ProductFeedActionListener listener
    ) {
        super();

        mContext = context;
        mProducts = products;
        mListener = listener;

        try {
            // The XXX offset pattern letter is only accepted from Android N onward, so older
            // platforms get a pattern without it. The catch falls back to the same pattern if
            // construction still fails. With the shorter pattern, parse reads from the start of
            // the text and ignores a trailing offset, so the time is taken in the device's default
            // zone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

            } else {
                inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            }

        } catch (IllegalArgumentException e) {
            inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }

        outSDF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    }

    @Override
    public int getItemCount() {
        return mProducts == null ? 0 : mProducts.size();
    }

    public void setProducts(List<Product> products) {
        mProducts = products;
        notifyDataSetChanged();
    }

    /**
     * Appends to the current list without notifying, so new rows appear only after the caller
     * notifies the adapter. The held list must be non-null and mutable.
     */
    public void addProducts(List<Product> products) {
        mProducts.addAll(products);
    }

    @NonNull
    @Override
    public ProductFeedAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_product_feed_picasso, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductFeedAdapter.ViewHolder holder, int position) {
        final Product product = mProducts.get(position);

        holder.viewShopCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the list of shops of this product's shop type: the type id and name are
                // copied into a new ShopType passed under the "shoptype" key. The cast below means
                // the adapter must have been created with a PortalActivity as its context.
                ShopByTypeFragment shopByTypeFragment = new ShopByTypeFragment();
                Bundle bundle = new Bundle();

                ShopType shopType = new ShopType();
                shopType.setId(product.getShop().getShopType());
                shopType.setName(product.getShop().getShopTypeName());
                bundle.putParcelable("shoptype", shopType);

                shopByTypeFragment.setArguments(bundle);
                ((PortalActivity) mContext).nextFragment(shopByTypeFragment, TAG);
            }
        });

        holder.lblMemberCode.setText(product.getMember().getMember_code());
        holder.lblShopCategory.setText(product.getShop().getShopTypeName());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == mListener) {
                    return;
                }

                mListener.onView(product);
            }
        });

        holder.lblName.setText(product.getName());

        // Groups thousands with the default locale's separator and shows no decimals, e.g. 1234567
        // becomes "1,234,567" where the separator is a comma.
        DecimalFormat formatter = new DecimalFormat("#,###,###");
        holder.lblPoint.setText(formatter.format(product.getPoint()));

        // An empty follow id means the user has not saved the product, so the plain heart is
        // shown; any id shows the orange one.
        if (TextUtils.isEmpty(product.getProduct_follow_id())) {
            holder.imgSave.setImageResource(R.drawable.icon_heart_product);

        } else {
            holder.imgSave.setImageResource(R.drawable.icon_heart_product_orange);
        }
        holder.imgSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null == mListener) {
                    return;
                }

                // The same follow-id test that chose the icon decides the action, read from the
                // product at the moment of the click.
                if (TextUtils.isEmpty(product.getProduct_follow_id())) {
                    mListener.onLike(product);

                } else {
                    mListener.onDislike(product);
                }
            }
        });

        try {
            // If parsing fails, the raw server text is shown instead of the formatted time.
            holder.lblCreated.setText(outSDF.format(inSDF.parse(product.getCreated())));

        } catch (ParseException e) {
            holder.lblCreated.setText(product.getCreated());
            e.printStackTrace();
        }

        holder.lblShopName.setText(product.getShop().getName());

        // The logo is cleared when there is no profile image, so a recycled row does not keep the
        // previous shop's logo.
        if (product.getShop() != null && product.getShop().getProfileImage() != null) {
            Picasso.with(mContext).load(product.getShop().getProfileImage().getSmall()).into(holder.imgLogo);
        } else {
            holder.imgLogo.setImageBitmap(null);
        }

        // Tapping any carousel image opens the product, the same as tapping the row.
        holder.carousel.setCarouselListener(new CarouselListener() {
            @Override
            public void onBindViewHolder(@NonNull ViewBinding viewBinding, @NonNull CarouselItem carouselItem, int i) {

            }

            @Override
            public ViewBinding onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                return null;
            }

            @Override
            public void onClick(int position, @NonNull CarouselItem carouselItem) {
                if (null == mListener) {
                    return;
                }

                mListener.onView(product);
            }

            @Override
            public void onLongClick(int i, @NonNull CarouselItem carouselItem) {

            }
        });

        holder.carousel.setOnScrollListener(new CarouselOnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState, int position, @NonNull CarouselItem carouselItem) {

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy, int position, @NonNull CarouselItem carouselItem) {

            }
        });

        final List<CarouselItem> carouselItems = new ArrayList<>();
        // Only the medium size is used.
        for (int i = 0; i < product.getImages().size(); i++) {
            carouselItems.add(
                    new CarouselItem(
                            product.getImages().get(i).getMedium()
                    )
            );
        }

        // Set even when empty, so a recycled row does not keep the previous product's images.
        holder.carousel.setData(carouselItems);

        // Hands this product's shop, not the product itself, to the listener.
        holder.viewShopDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onShopInfo(product.getShop());
            }
        });

        // Adds a read more / read less toggle to the trimmed detail text, with both labels in the
        // theme colour. getDetail must not return null, since it is trimmed here.
        new ReadMoreOption.Builder(mContext)
                .moreLabel(mContext.getString(R.string.read_more_text))
                .moreLabelColor(ContextCompat.getColor(mContext, R.color.theme_color))
                .lessLabel(mContext.getString(R.string.read_less_text))
                .lessLabelColor(ContextCompat.getColor(mContext, R.color.theme_color))
                .build()
                .addReadMoreTo(holder.lblDetail, product.getDetail().trim());
    }

    /**
     * Holds the row's views, looked up once when the row is inflated so that binding does no
     * lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView lblPoint;
        private final TextView lblCreated;
        private final TextView lblShopName;
        private final TextView lblName;
        private final TextView lblDetail;
        private final TextView lblMemberCode;
        private final TextView lblShopCategory;
        private final ImageView imgLogo;
        private final ImageView imgSave;
        private final View viewShopDetail;
        private final View viewShopCategory;

        private ImageCarousel carousel;

        public ViewHolder(View itemView) {
            super(itemView);

            lblShopName = itemView.findViewById(R.id.lblShopName);
            lblCreated = itemView.findViewById(R.id.lblCreated);
            lblName = itemView.findViewById(R.id.lblName);
            lblPoint = itemView.findViewById(R.id.lblPoint);
            lblDetail = itemView.findViewById(R.id.lblDetail);
            lblMemberCode = itemView.findViewById(R.id.lblMemberCode);
            lblShopCategory = itemView.findViewById(R.id.lblShopCategory);
            imgLogo = itemView.findViewById(R.id.imgLogo);
            carousel = itemView.findViewById(R.id.carousel);
            imgSave = itemView.findViewById(R.id.imgSave);
            viewShopDetail = itemView.findViewById(R.id.viewShopDetail);
            viewShopCategory = itemView.findViewById(R.id.viewShopCategory);
        }
    }
}
