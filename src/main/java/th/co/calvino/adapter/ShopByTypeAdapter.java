/*
 * Shows a scrolling list of shops, one row each with a logo, name, last-active time,
 * local-language address and an image carousel. The rows come from a list that the adapter keeps,
 * which addShops grows page by page and clearShop replaces; each change redraws every row. Tapping
 * a row, or an image in its carousel, passes that row's Shop to the listener given at
 * construction. Two date formats shared by all rows turn the timestamp from the shop into a short
 * display form.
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
import androidx.viewbinding.ViewBinding;

import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.imaginativeworld.whynotimagecarousel.ImageCarousel;
import org.imaginativeworld.whynotimagecarousel.listener.CarouselListener;
import org.imaginativeworld.whynotimagecarousel.listener.CarouselOnScrollListener;
import org.imaginativeworld.whynotimagecarousel.model.CarouselItem;
import org.jetbrains.annotations.NotNull;

import th.co.calvino.R;
import th.co.calvino.app.MyApplication;
import th.co.calvino.model.Shop;

public class ShopByTypeAdapter extends RecyclerView.Adapter<ShopByTypeAdapter.ViewHolder>{
    private Context mContext;
    /**
     * The caller's list is kept as is, not copied, so addShops appends into that same list. A null
     * list is replaced by an empty one so that getItemCount and addShops never see null.
     */
    private List<Shop> mShops;
    private OnShopSelectListener mListener;

    /**
     * inSDF reads each shop's last-active timestamp and outSDF writes it for display; both are
     * built once and reused for every row.
     */
    private SimpleDateFormat inSDF, outSDF;

    public ShopByTypeAdapter(Context context, List<Shop> shops, OnShopSelectListener listener){
        this.mContext = context;
        this.mShops = shops;
        if (mShops == null)
            mShops = new ArrayList<>();
        try {
            // Fall back to a pattern without zone offset where XXX is not supported
            this.inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        }catch (IllegalArgumentException e){
            this.inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }

        // outSDF prints day, month and four-digit year, then the time on a 24-hour clock.
        this.outSDF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        this.mListener = listener;
    }
    public void addShops(List<Shop> shops){
        // Appends to the current list and redraws every row. A null page adds nothing.
        if (shops != null) this.mShops.addAll(shops);
        notifyDataSetChanged();
    }
    /**
     * A new list is assigned rather than clearing the old one, so the list handed to the
     * constructor keeps its contents.
     */
    public void clearShop(){
        this.mShops = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount(){
        return mShops.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_shop_by_type, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Shop shop = mShops.get(position);
        if (shop.getProfileImage() != null)
            Picasso.with(mContext).load(shop.getProfileImage().getSmall()).into(holder.imgLogo);
        else
            holder.imgLogo.setImageBitmap(null);

        // If the timestamp does not match inSDF's pattern, the raw string is shown instead, so the
        // row still shows a value.
        try{
            holder.lblCreated.setText(outSDF.format(inSDF.parse(shop.getLastActive())));
        }catch (ParseException e){
            holder.lblCreated.setText(shop.getLastActive());
            e.printStackTrace();
        }
        holder.lblShopName.setText(shop.getName());

        // Any language other than "th" gets the English district and province names; a shop
        // without a district or province shows no address.
        if(shop.getDistrict() == null || shop.getProvince() == null) {
            holder.lblAddress.setText("");
        } else if(MyApplication.getInstance().getLang().equals("th")) {
            holder.lblAddress.setText(shop.getDistrict().getName_th() + " " + shop.getProvince().getName_th());
        } else {
            holder.lblAddress.setText(shop.getDistrict().getName_en() + " " + shop.getProvince().getName_en());
        }

        // A tap on a carousel image reports the same shop as a tap anywhere else on the row.
        holder.carousel.setCarouselListener(new CarouselListener() {
            @Override
            public void onClick(int i, @NonNull CarouselItem carouselItem) {
                if(mListener == null)   return;
                mListener.onSelect(shop);
            }

            @Override
            public void onLongClick(int i, @NonNull CarouselItem carouselItem) {
            }

            @Override
            public void onBindViewHolder(@NonNull ViewBinding viewBinding, @NonNull CarouselItem carouselItem, int i) {

            }

            @Override
            public ViewBinding onCreateViewHolder(@NotNull LayoutInflater layoutInflater, @NotNull ViewGroup viewGroup) {
                return null;
            }
        });

        holder.carousel.setOnScrollListener(new CarouselOnScrollListener() {
            @Override
            public void onScrolled(@NotNull RecyclerView recyclerView, int i, int i1, int currentPosition, @org.jetbrains.annotations.Nullable CarouselItem carouselItem) {
                // The counter is 1-based: the third of five images gives currentPosition 2 and
                // shows "3/5".
                holder.lblPageState.setText((currentPosition + 1) + "/" + holder.carousel.getData().size());
            }

            @Override
            public void onScrollStateChanged(@NotNull RecyclerView recyclerView, int i, int i1, @org.jetbrains.annotations.Nullable CarouselItem carouselItem) {
            }
        });

        // Each of the shop's images becomes one carousel item using its medium size, so
        // getImages() must return a list for every shop.
        List<CarouselItem> carouselItems = new ArrayList<>();
        for (int i = 0; i < shop.getImages().size(); i++) {
            carouselItems.add(new CarouselItem(shop.getImages().get(i).getMedium()));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mListener == null)   return;
                mListener.onSelect(shop);
            }
        });

        // The carousel is refilled on every bind because a holder is reused for other shops as the
        // list scrolls.
        holder.carousel.setData(carouselItems);
    }

    /**
     * Looks up the row's views once, so binding a reused row does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        private final TextView lblShopName, lblCreated, lblAddress, lblPageState;

        private final ImageCarousel carousel;
        private final ImageView imgLogo;

        public ViewHolder(View itemView){
            super(itemView);
            lblShopName = itemView.findViewById(R.id.lblShopName);
            lblCreated = itemView.findViewById(R.id.lblCreated);
            lblAddress = itemView.findViewById(R.id.lblAddress);
            lblPageState = itemView.findViewById(R.id.lblPageState);

            carousel = itemView.findViewById(R.id.carousel);

            imgLogo = itemView.findViewById(R.id.imgLogo);
        }
    }

    /**
     * Receives the Shop of the row or carousel image the user tapped.
     */
    public interface OnShopSelectListener{
        public void onSelect(Shop shop);
    }

}
