/*
 * Shows a feed of shop posts, each with a topic, creation time, shop name and logo, and its first
 * image in a zoomable view. Binding rewrites the ISO timestamp for display and handles a missing
 * shop or missing images, cancelling a pending Picasso load when there is no image. The settings
 * button appears only on posts whose shop id matches the app's current shop. That button and the
 * shop header forward to FeedActionListener. Each view holder sets up its zoom view and requests a
 * JPEG save with toast feedback when it is created.
 */
package th.co.calvino.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import ozaydin.serkan.com.image_zoom_view.ImageViewZoom;
import ozaydin.serkan.com.image_zoom_view.ImageViewZoomConfig;
import ozaydin.serkan.com.image_zoom_view.SaveFileListener;

import th.co.calvino.R;
import th.co.calvino.app.MyApplication;
import th.co.calvino.model.Feed;
import th.co.calvino.model.Shop;

public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.ViewHolder> {
    private Context mContext;
    private List<Feed> mFeeds;
    /**
     * Set once at construction. The shop-header tap calls it without checking, so rows expect a
     * listener to be present.
     */
    private final FeedActionListener mListener;
    private SimpleDateFormat inSDF;
    private SimpleDateFormat outSDF;

    public FeedAdapter(Context context, List<Feed> items, FeedActionListener listener) {
        mContext = context;
        mFeeds = items;
        mListener = listener;

        // Without XXX support the constructor throws IllegalArgumentException, and the pattern
        // without an offset is used.
        try {
            inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        } catch (IllegalArgumentException ex){
            inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }
        outSDF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    }

    @Override
    public int getItemCount() {
        // The list is stored as given, so a null list counts as zero rows.
        if(mFeeds == null){
            return 0;
        }
        return mFeeds.size();
    }

    public void addFeeds(List<Feed> items){
        // Appends in place to the caller's list; no change notification is sent here.
        this.mFeeds.addAll(items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_feed_picasso, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Held as final so the click handlers report the feed bound to this row.
        final Feed feed = mFeeds.get(position);
        holder.lblTopic.setText(feed.getTopic());

        try {
            // Parsed with inSDF and shown as dd/MM/yyyy HH:mm; on a ParseException the raw string
            // is shown instead.
            holder.lblCreated.setText(outSDF.format(inSDF.parse(feed.getCreated())));
        } catch (ParseException e) {
            holder.lblCreated.setText(feed.getCreated());
            e.printStackTrace();
        }

        // A feed without a shop shows no shop name.
        holder.lblShopName.setText(feed.getShop() == null ? "" : feed.getShop().getName());

        if(feed.getShop() != null && feed.getShop().getProfileImage() != null){
            Picasso.with(mContext).load(feed.getShop().getProfileImage().getSmall()).into(holder.imgLogo);
        } else {
            holder.imgLogo.setImageBitmap(null);
        }

        // With no images the picture is cleared and a pending load cancelled, so a recycled row
        // does not show the previous post's image.
        if(feed.getImages() != null
                && feed.getImages().size() > 0
        ){
            // Only the first image is shown, at medium size.
            Picasso.with(mContext).load(feed.getImages().get(0).getMedium()).into(holder.imgPicture);
        } else {
            Picasso.with(mContext).cancelRequest(holder.imgPicture);
            holder.imgPicture.setImageBitmap(null);
        }

        holder.viewShopDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the feed's shop, which is null for a feed without one.
                mListener.onShopInfo(feed.getShop());
            }
        });

        // Editing is offered only when the post's shop id equals the id of the shop held by
        // MyApplication; a post without a shop hides the button.
        if(feed.getShop() != null
                && feed.getShop().getId() == MyApplication.getInstance().getShop().getId())
        {
            holder.btnSetting.setVisibility(View.VISIBLE);
        } else {
            holder.btnSetting.setVisibility(View.GONE);
        }

        holder.btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit request is forwarded only when a listener exists.
                if(mListener != null){
                    mListener.onEdit(feed);
                }
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView lblShopName;
        private final TextView lblCreated;
        private final TextView lblTopic;
        private final ImageView imgLogo;
        private final ImageViewZoom imgPicture;
        private final ImageView btnSetting;
        private final View viewShopDetail;

        public ViewHolder(View view) {
            super(view);
            lblShopName = (TextView)     view.findViewById(R.id.lblShopName);
            lblCreated = (TextView)     view.findViewById(R.id.lblCreated);
            lblTopic = (TextView)     view.findViewById(R.id.lblTopic);
            imgLogo = (ImageView)   view.findViewById(R.id.imgLogo);
            imgPicture = (ImageViewZoom)   view.findViewById(R.id.imgPicture);
            btnSetting = (ImageView)   view.findViewById(R.id.btnSetting);

            viewShopDetail = view.findViewById(R.id.viewShopDetail);

            // The same config object is applied to the view and passed to saveImage below.
            ImageViewZoomConfig imageViewZoomConfig = new ImageViewZoomConfig.Builder()
                    .saveProperty(true)
                    .saveMethod(ImageViewZoomConfig.ImageViewZoomConfigSaveMethod.onlyOnDialog)
                    .build();

            imgPicture.setConfig(imageViewZoomConfig);

            // The view's context is cast to Activity, so rows must be inflated under an Activity
            // context. The file is named by the current time in milliseconds, JPEG at full quality.
            imgPicture.saveImage((Activity) view.getContext(), "ImageViewZoom", String.valueOf(System.currentTimeMillis()), Bitmap.CompressFormat.JPEG, 100, imageViewZoomConfig, new SaveFileListener() {
                @Override
                public void onSuccess(File file) {
                    // The outcome of the save is reported as a short toast.
                    Toast.makeText(view.getContext(), "Success", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFail(Exception err) {
                    Toast.makeText(view.getContext(), "Error Save", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public interface FeedActionListener{
         void onEdit(Feed feed);
         void onShopInfo(Shop shop);
    }
}
