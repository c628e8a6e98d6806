/*
 * Lists followed shops as rows with a logo, name, location, an image carousel with a page counter,
 * and an unfollow action. The adapter keeps a list that is never null: the constructor defaults
 * it, addShops and removeShop edit it in place, and clearShop replaces it, each refreshing all
 * rows. Every bind rebuilds the carousel from the shop's medium image URLs. A tap on the carousel
 * or on the row opens the shop through viewShop, while unfollow reports dislike.
 */
package th.co.calvino.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.imaginativeworld.whynotimagecarousel.ImageCarousel;
import org.imaginativeworld.whynotimagecarousel.listener.CarouselListener;
import org.imaginativeworld.whynotimagecarousel.listener.CarouselOnScrollListener;
import org.imaginativeworld.whynotimagecarousel.model.CarouselItem;

import th.co.calvino.R;
import th.co.calvino.app.MyApplication;
import th.co.calvino.model.Shop;

public class FavoriteShopAdapter extends RecyclerView.Adapter<FavoriteShopAdapter.ViewHolder> {
    private Context mContext;
    private List<Shop> mShops;
    private SimpleDateFormat inSDF;
    private SimpleDateFormat outSDF;
    private OnActionListener mListener;

    public FavoriteShopAdapter(Context context, List<Shop> shops, OnActionListener listener){
        mContext = context;
        mShops = shops;
        if(mShops == null){
            mShops = new ArrayList<>();
        }

        // The XXX offset letter is not accepted on every Android version, so
        // IllegalArgumentException falls back to the pattern without an offset.
        try {
            inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        } catch (IllegalArgumentException ex){
            inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }
        outSDF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        mListener = listener;

        Log.i("TAG_DEBUG_FAV_SHOP", "INITIAL: " + mShops.size());
    }

    public void addShops(List<Shop> items){
        Log.i("TAG_DEBUG_FAV_SHOP", "BEFORE ADD: " + mShops.size());
        // Appends in place, so a list given to the constructor grows as well; the log lines before
        // and after differ by items.size().
        mShops.addAll(items);
        Log.i("TAG_DEBUG_FAV_SHOP", "TOTAL ADDED: " + items.size() + " AFTER: " + mShops.size());
        notifyDataSetChanged();
    }

    public void removeShop(Shop shop){
        // List.remove(Object) drops the first element that equals shop. If none matches, nothing
        // changes but all rows are still rebound.
        this.mShops.remove(shop);
        notifyDataSetChanged();
    }

    public void clearShop(){
        // Assigns a fresh list rather than clearing the old one, so a list the caller passed in
        // keeps its items.
        mShops = new ArrayList<Shop>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mShops.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_favorite_shop, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        final Shop shop = mShops.get(position);

        // Without a profile image the logo is cleared, so a recycled row does not keep another
        // shop's logo.
        if(shop.getProfileImage() != null){
            Picasso.with(mContext).load(shop.getProfileImage().getSmall()).into(viewHolder.imgLogo);
        } else {
            viewHolder.imgLogo.setImageBitmap(null);
        }

        viewHolder.lblShopName.setText(shop.getName());

        // A shop without a district or province shows no address.
        if (shop.getDistrict() == null || shop.getProvince() == null) {
            viewHolder.lblAddress.setText("");
        } else if (MyApplication.getInstance().getLang().equals("th")) {
            viewHolder.lblAddress.setText(shop.getDistrict().getName_th() + " " + shop.getProvince().getName_th());
        } else {
            viewHolder.lblAddress.setText(shop.getDistrict().getName_en() + " " + shop.getProvince().getName_en());
        }

        // The counter shows the 1-based page over the carousel's item count, so scrolling to index
        // 2 of 5 images shows 3/5. The count is read from getData() when the scroll happens.
        viewHolder.carousel.setOnScrollListener(new CarouselOnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int i, int i1, int newPosition, CarouselItem carouselItem) {
                viewHolder.lblPageState.setText((newPosition+1) + "/" + viewHolder.carousel.getData().size());
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState, int newPosition, CarouselItem carouselItem) {

            }
        });

        // One carousel item per shop image, using its medium URL; a shop with no images gives an
        // empty list.
        List<CarouselItem> list = new ArrayList<>();
        for(int i=0;i < shop.getImages().size();i++) {
            list.add(
                    new CarouselItem(shop.getImages().get(i).getMedium())
            );
        }

        // A tap on any carousel image opens the shop, as a tap on the row does; long presses do
        // nothing.
        viewHolder.carousel.setCarouselListener(new CarouselListener() {
            @Override
            public void onClick(int i, CarouselItem carouselItem) {
                if(mListener == null){return;}
                mListener.viewShop(shop);
            }

            @Override
            public void onLongClick(int i, CarouselItem carouselItem) {

            }

            @Override
            public ViewBinding onCreateViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                return null;
            }

            @Override
            public void onBindViewHolder(ViewBinding viewBinding, CarouselItem carouselItem, int i) {

            }
        });

        viewHolder.lblUnfollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unfollow reports dislike for this shop to the listener, which must be set for
                // this tap.
                mListener.dislike(shop);
            }
        });

        // Replaces the items left from a previously bound shop with this shop's images.
        viewHolder.carousel.setData(list);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener == null){return;}
                mListener.viewShop(shop);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView lblShopName;
        private final TextView lblUnfollow;
        private final TextView lblAddress;
        private final TextView lblPageState;
        private final ImageCarousel carousel;
        private final ImageView imgLogo;

        public ViewHolder(View view) {
            super(view);
            lblShopName = (TextView)     view.findViewById(R.id.lblShopName);
            lblUnfollow = (TextView)     view.findViewById(R.id.lblUnfollow);
            lblAddress = (TextView)     view.findViewById(R.id.lblAddress);
            lblPageState = (TextView)     view.findViewById(R.id.lblPageState);
            carousel = (ImageCarousel)   view.findViewById(R.id.carousel);
            imgLogo = (ImageView)   view.findViewById(R.id.imgLogo);
        }
    }

    /**
     * Row callbacks: binding calls dislike from unfollow and viewShop from taps, and does not call
     * like.
     */
    public interface OnActionListener {
        void like(Shop item);
        void dislike(Shop item);
        void viewShop(Shop item);
    }
}
