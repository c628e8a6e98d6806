/*
 * Feeds a RecyclerView whose first row is always a shop header and whose other rows depend on the
 * current feed type. Those rows can be the shop's products, its posts, a detail card with an
 * optional map, favorite shops, favorite products, two favorite tiles, or videos followed by a
 * news header and the news. The value in mFeedType drives getItemCount, onCreateViewHolder and
 * showFeed together, so all three must agree on which list and which holder class belong to each
 * type. The header hosts a horizontal button strip whose callbacks switch mFeedType, save the
 * strip's scroll position and hand it to the menu listener. The setters swap in new lists and call
 * notifyDataSetChanged, which rebinds the header and restores that position. Unfollow and
 * remove-favorite taps call Member directly and update the local lists when the call succeeds.
 */
package th.co.calvino.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.labters.lottiealertdialoglibrary.ClickListener;
import com.labters.lottiealertdialoglibrary.DialogTypes;
import com.labters.lottiealertdialoglibrary.LottieAlertDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.imaginativeworld.whynotimagecarousel.ImageCarousel;
import org.imaginativeworld.whynotimagecarousel.listener.CarouselListener;
import org.imaginativeworld.whynotimagecarousel.listener.CarouselOnScrollListener;
import org.imaginativeworld.whynotimagecarousel.model.CarouselItem;

import ozaydin.serkan.com.image_zoom_view.ImageViewZoom;
import ozaydin.serkan.com.image_zoom_view.ImageViewZoomConfig;
import ozaydin.serkan.com.image_zoom_view.SaveFileListener;

import th.co.calvino.ImageListViewerActivity;
import th.co.calvino.PortalActivity;
import th.co.calvino.R;
import th.co.calvino.app.MyApplication;
import th.co.calvino.fragment.ChatRoomFragment;
import th.co.calvino.fragment.ShopByTypeFragment;
import th.co.calvino.model.Feed;
import th.co.calvino.model.Member;
import th.co.calvino.model.News;
import th.co.calvino.model.Product;
import th.co.calvino.model.ServiceError;
import th.co.calvino.model.Shop;
import th.co.calvino.model.ShopType;
import th.co.calvino.model.Video;

/**
 * Adapter of Shop Information and its posts, products, company's news, and videos.
 */
public class ShopInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used as the log tag and as the tag passed with fragments pushed through
     * PortalActivity.nextFragment.
     */
    private static final String TAG = "ShopInfoAdapter";

    /**
     * Used for Picasso, string lookups, starting activities and dialogs, and cast to
     * PortalActivity or AppCompatActivity on some paths, so it must be an activity of the matching
     * type for those taps and for the detail map.
     */
    private Context mContext;
    /**
     * Each data list starts empty, and every setter replaces null with a new empty list, so the
     * size() and get() calls in counting and binding never meet a null list.
     */
    private List<Feed> mPosts = new ArrayList<>();
    private List<Product> mFavProducts = new ArrayList<>();
    private List<Shop> mFavShops = new ArrayList<>();
    private List<Video> mVideos = new ArrayList<>();
    private List<News> mListNews = new ArrayList<>();
    private List<Product> mShopProducts = new ArrayList<>();

    /**
     * inSDF reads timestamps from posts and products and outSDF writes the displayed form; both
     * are shared by every row this adapter binds.
     */
    private SimpleDateFormat inSDF, outSDF;
    /**
     * Supplies the header row and the detail card; setShop replaces it and rebinds everything.
     */
    private Shop mShop;
    private OnShopMenuClickListener mListener;
    private OnShopInfoActionListener mActionListener;
    /**
     * Selects which list fills the body rows. It is set by the constructor, by setFeedType and by
     * the header's button callbacks.
     */
    private int mFeedType = FEED_TYPE_SHOP;

    /**
     * Scroll position of the header's button strip, saved before each button action and restored
     * on every header bind, so rebinding the header does not jump the strip back to its start.
     */
    private Parcelable buttonRecyclerViewState;

    /**
     * The three ecosystem types are used as they are, while every other body row gets
     * VIEWTYPE_FEED * 100 plus its feed type, for example 202 for posts or 201 for shop products.
     */
    public static final int VIEWTYPE_SHOP_INFO = 1;
    public static final int VIEWTYPE_FEED = 2;
    public static final int VIEWTYPE_ECOSYSTEM_VIDEO = 3;
    public static final int VIEWTYPE_ECOSYSTEM_NEWS_HEADER = 4;
    public static final int VIEWTYPE_ECOSYSTEM_NEWS = 5;

    /**
     * Feed types stored in mFeedType; each one fixes the body row count, the layout inflated and
     * the list read when binding.
     */
    public static final int FEED_TYPE_SHOP = 1;
    public static final int FEED_TYPE_POST = 2;
    public static final int FEED_TYPE_DETAIL = 3;
    public static final int FEED_TYPE_FAVORITE_SHOP = 4;
    public static final int FEED_TYPE_FAVORITE_PRODUCT = 5;
    public static final int FEED_TYPE_ECOSYSTEM = 6;
    public static final int FEED_TYPE_FAVORITE = 7;


    /**
     * Stores the collaborators and the starting feed type, then builds the date formats; the data
     * lists stay empty until a setter is called.
     */
    public ShopInfoAdapter(Context context, Shop shop, int feedType,
                           OnShopMenuClickListener listener, OnShopInfoActionListener actionListener) {
        mContext = context;
        mListener = listener;
        mActionListener = actionListener;
        mFeedType = feedType;
        mShop = shop;
        try {
            // The zone-offset pattern letter XXX is only accepted by SimpleDateFormat from API 24,
            // so older devices use the pattern without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            else
                inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }catch (IllegalArgumentException e){
            // An IllegalArgumentException from the first pattern also falls back to the zone-less
            // pattern. DateFormat.parse ignores trailing text, so a value such as
            // 2020-01-02T03:04:05.678+07:00 still parses, reading the offset-free local time.
            inSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }
        // Display format; the sample timestamp above shows as 02/01/2020 03:04.
        outSDF = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    }

    /**
     * Always at least one row for the header. A feed type whose list is null, or a type not
     * handled here, falls through to that single row.
     */
    @Override
    public int getItemCount() {
        int extraRow = 1;   // shop info row
        // Each list-backed type adds one row per item; for example, four posts give five rows.
        if(mFeedType == FEED_TYPE_POST && mPosts!=null) {
            return extraRow + mPosts.size();
        } else if (mFeedType == FEED_TYPE_FAVORITE_PRODUCT && mFavProducts!=null) {
            return extraRow + mFavProducts.size();
        } else if (mFeedType == FEED_TYPE_FAVORITE_SHOP && mFavShops !=null) {
            return extraRow + mFavShops.size();
        } else if (mFeedType == FEED_TYPE_FAVORITE) {
            // The favorite view shows two fixed tiles, one for shops and one for products, so it
            // has three rows in all.
            return extraRow + 2;
        } else if (mFeedType == FEED_TYPE_DETAIL) {
            // The detail view is a single card below the header.
            return extraRow + 1;
        } else if (mFeedType == FEED_TYPE_SHOP && mShopProducts != null) {
            return extraRow + mShopProducts.size();
        } else if(mFeedType == FEED_TYPE_ECOSYSTEM) {
            // Videos, then a header and the news when there is any: three videos and two news
            // make seven rows.
            return extraRow + mVideos.size() + (mListNews.size() > 0 ? 1 + mListNews.size() : 0);
        }
        else {
            return extraRow;
        }
    }

    /**
     * Position 0 is the shop header; in the ecosystem feed the videos come first, then the news
     * header and the news. Every other feed type has a VIEWTYPE_FEED type of its own, so a holder
     * made for one feed type is never reused for another.
     */
    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header for every feed type, which is why each body list is indexed
        // with position - 1 elsewhere.
        if (position == 0) {
            return VIEWTYPE_SHOP_INFO;
        } else if(mFeedType == FEED_TYPE_ECOSYSTEM){
            // With three videos, positions 1 to 3 are videos, position 4 is the news header and
            // positions 5 and up are news. With no videos, position 1 is the header.
            if(position <= mVideos.size())
                return VIEWTYPE_ECOSYSTEM_VIDEO;
            else if(position == mVideos.size() + 1)
                return VIEWTYPE_ECOSYSTEM_NEWS_HEADER;
            else
                return VIEWTYPE_ECOSYSTEM_NEWS;
        } else return VIEWTYPE_FEED * 100 + mFeedType;
    }

    /**
     * The header layout is chosen by viewType. Every other row is chosen by the current mFeedType,
     * which matches the viewType because the viewType encodes that feed type.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view = null;

        // The header holder receives mContext so it can give its button strip a horizontal
        // LinearLayoutManager.
        if(viewType == VIEWTYPE_SHOP_INFO) {
            view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.row_shop_info, parent, false);
            holder = new ShopInfoViewHolder(mContext, view);
        } else if (mFeedType == FEED_TYPE_POST) {
            view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.row_feed_picasso, parent, false);
            holder = new FeedPostViewHolder(view);
        } else if (mFeedType == FEED_TYPE_FAVORITE) {
            view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.row_favorite_in_shopinfo, parent, false);
            holder = new FavoriteViewHolder(view);
        } else if (mFeedType == FEED_TYPE_FAVORITE_PRODUCT) {
            view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.row_product_item_picasso, parent, false);
            holder = new ProductViewHolder(view);
        } else if (mFeedType == FEED_TYPE_FAVORITE_SHOP) {
            view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.row_favorite_shop, parent, false);
            holder = new ShopItemViewHolder(view);
        } else if (mFeedType == FEED_TYPE_DETAIL) {
            view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.row_shop_detail, parent, false);
            // The detail holder receives the shop at creation time and uses it when its map
            // becomes ready, not on each bind.
            holder = new ShopDetailViewHolder(mContext, view, mShop);
        } else if (mFeedType == FEED_TYPE_SHOP) {
            view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.row_shop_product, parent, false);
            holder = new ShopProductViewHolder(view);
        } else if (mFeedType == FEED_TYPE_ECOSYSTEM) {
            // Only the ecosystem feed has more than one body view type, so it branches again on
            // viewType.
            if(viewType == VIEWTYPE_ECOSYSTEM_NEWS_HEADER) {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.row_shop_info_header, parent, false);
                holder = new LabelHeaderViewHolder(view);
            } else if(viewType == VIEWTYPE_ECOSYSTEM_VIDEO) {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.row_shop_info_video, parent, false);
                holder = new VideoViewHolder(view);
            } else if(viewType == VIEWTYPE_ECOSYSTEM_NEWS) {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.row_shop_info_news, parent, false);
                holder = new NewsViewHolder(view);
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        // Dispatch goes by the holder's view type; every VIEWTYPE_FEED row, whatever its feed
        // type, is bound by showFeed using mFeedType.
        switch (holder.getItemViewType()) {
            case VIEWTYPE_SHOP_INFO:
                // Rebuilds every part of the header from mShop on each bind, including all click
                // listeners, so a replaced shop is reflected in full.
                final ShopInfoViewHolder viewHolder = (ShopInfoViewHolder) holder;

                // A shop without a member shows an empty member code, and its member name label at
                // the bind below is left as it was.
                viewHolder.lblMemberCode.setText(mShop.getMember() == null ? "" : mShop.getMember().getMember_code());
                viewHolder.lblShopCategory.setText(mShop.getShopTypeName());
                // Opens the list of shops of the same category. It builds a ShopType from the
                // shop's type id and name, passes it under the key "shoptype", and pushes the
                // fragment through the host PortalActivity.
                viewHolder.viewShopCategory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShopByTypeFragment fragment = new ShopByTypeFragment();
                        Bundle params = new Bundle();
                        ShopType shopType = new ShopType();
                        shopType.setId(mShop.getShopType());
                        shopType.setName(mShop.getShopTypeName());
                        params.putParcelable("shoptype", shopType);
                        fragment.setArguments(params);
                        ((PortalActivity)mContext).nextFragment(fragment, TAG);
                    }
                });

                // The medium-size profile image is loaded when present; otherwise the logo is
                // cleared.
                if(mShop.getProfileImage()!=null)
                    Picasso.with(mContext).load(mShop.getProfileImage().getMedium()).into(viewHolder.imgLogo);
                else
                    viewHolder.imgLogo.setImageBitmap(null);

                // An empty follow id means the viewer does not follow this shop. The icon then
                // shows the unfollowed state and a tap asks the action listener to follow. A
                // non-empty id shows the followed state and a tap asks it to unfollow.
                if(TextUtils.isEmpty(mShop.getShop_follow_id())) {
                    viewHolder.btnFollow.setImageResource(R.drawable.icon_unfollow);
                    viewHolder.btnFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mActionListener.likeShop(mShop);
                        }
                    });
                } else {
                    viewHolder.btnFollow.setImageResource(R.drawable.icon_follow);
                    viewHolder.btnFollow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mActionListener.dislikeShop(mShop);
                        }
                    });
                }

                // shop images for the carousel
                List<CarouselItem> list = new ArrayList<>();
                // Every shop image contributes its medium-size URL, in list order, to the header
                // carousel.
                for (int i = 0; i < mShop.getImages().size(); i++) {
                    list.add(new CarouselItem(mShop.getImages().get(i).getMedium()));
                }

                // Compares this shop's id with the signed-in user's own shop from MyApplication.
                // The owner sees settings and add-product, while other viewers see back and
                // follow. The chat button is hidden in both cases.
                if(mShop.getId()==MyApplication.getInstance().getShop().getId()) {
                    viewHolder.btnSetting.setVisibility(View.VISIBLE);
                    viewHolder.btnBack.setVisibility(View.GONE);
                    viewHolder.btnFollow.setVisibility(View.GONE);
                    viewHolder.btnAddProduct.setVisibility(View.VISIBLE);
                    viewHolder.btnChat.setVisibility(View.GONE);
                } else {
                    viewHolder.btnSetting.setVisibility(View.GONE);
                    viewHolder.btnBack.setVisibility(View.VISIBLE);
                    viewHolder.btnFollow.setVisibility(View.VISIBLE);
                    viewHolder.btnAddProduct.setVisibility(View.GONE);
                    viewHolder.btnChat.setVisibility(View.GONE);
                }

                // Back, settings, chat and add-product each forward to the action listener with no
                // null check, so that listener must be set whenever the header can be shown.
                viewHolder.btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActionListener.back();
                    }
                });

                viewHolder.btnSetting.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActionListener.setting();
                    }
                });

                viewHolder.btnChat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActionListener.openChat(mShop);
                    }
                });

                viewHolder.btnAddProduct.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActionListener.addProduct();
                    }
                });

                // An isOpen value of 0 shows the closed-shop icon; any other value shows the open
                // icon.
                if(mShop.getIsOpen()==0)
                    viewHolder.btnShopStatus.setImageResource(R.drawable.icon_shop_disable);
                else
                    viewHolder.btnShopStatus.setImageResource(R.drawable.icon_shop_enable);

                // The carousel gets its items first; the listener below only reacts to taps.
                viewHolder.carousel.setData(list);
                viewHolder.carousel.setCarouselListener(new CarouselListener() {

                    @Override
                    public void onClick(int i, @NonNull CarouselItem carouselItem) {
                        // A tap on any carousel image opens the image viewer with the shop's whole
                        // image list under the key "images", whatever index was tapped.
                        Intent intent = new Intent(mContext, ImageListViewerActivity.class);
                        intent.putParcelableArrayListExtra("images", (ArrayList) mShop.getImages());
                        mContext.startActivity(intent);
                    }

                    @Override
                    public void onLongClick(int i, @NonNull CarouselItem carouselItem) {

                    }

                    @Nullable
                    @Override
                    public ViewBinding onCreateViewHolder(@NonNull LayoutInflater layoutInflater, @NonNull ViewGroup viewGroup) {
                        return null;
                    }

                    @Override
                    public void onBindViewHolder(@NonNull ViewBinding viewBinding, @NonNull CarouselItem carouselItem, int i) {

                    }
                });

                viewHolder.lblShopName.setText(mShop.getName());
                viewHolder.lblShopDetail.setText(mShop.getDetail());
                if(mShop.getMember()!=null)
                    viewHolder.lblMember.setText(mShop.getMember().getName()+" "+mShop.getMember().getLastname());

                // The header label is made visible first and then hidden or retitled for each feed
                // type, so a recycled header never keeps an earlier type's visibility. Posts,
                // favorite products, favorite shops and ecosystem get a title, while detail,
                // favorite and shop hide it.
                viewHolder.viewHeader.setVisibility(View.VISIBLE);
                if(mFeedType==FEED_TYPE_POST)
                    viewHolder.lblHeader.setText(mContext.getString(R.string.post));
                else if(mFeedType==FEED_TYPE_FAVORITE_PRODUCT)
                    viewHolder.lblHeader.setText(mContext.getString(R.string.favorite_product));
                else if(mFeedType==FEED_TYPE_DETAIL)
                    viewHolder.viewHeader.setVisibility(View.GONE);
                else if(mFeedType==FEED_TYPE_FAVORITE_SHOP)
                    viewHolder.lblHeader.setText(mContext.getString(R.string.favorite_shop));
                else if(mFeedType==FEED_TYPE_FAVORITE)
                    viewHolder.viewHeader.setVisibility(View.GONE);
                else if(mFeedType==FEED_TYPE_SHOP)
                    viewHolder.viewHeader.setVisibility(View.GONE);
                else if(mFeedType==FEED_TYPE_ECOSYSTEM)
                    viewHolder.lblHeader.setText(mContext.getString(R.string.clip_video));


                // Button
                ShopInfoButtonAdapter buttonAdapter = new ShopInfoButtonAdapter(mContext, mShop, new ShopInfoButtonAdapter.onButtonClickListener() {
                    // Each menu callback follows the same order: save the button strip's position,
                    // set the new feed type, then pass the saved position to the menu listener so
                    // it can load the matching data.
                    @Override
                    public void onProduct() {
                        buttonRecyclerViewState = viewHolder.recyclerButtonView.getLayoutManager().onSaveInstanceState();

                        // The feed type changes even when no menu listener is set, so the next
                        // rebind uses the new layout.
                        mFeedType = FEED_TYPE_SHOP;
                        if(mListener==null) return;
                        mListener.onProduct(buttonRecyclerViewState);
                    }

                    @Override
                    public void onPost() {
                        buttonRecyclerViewState = viewHolder.recyclerButtonView.getLayoutManager().onSaveInstanceState();

                        mFeedType = FEED_TYPE_POST;
                        if(mListener==null) return;
                        mListener.onPost(buttonRecyclerViewState);
                    }

                    @Override
                    public void onDetail() {
                        buttonRecyclerViewState = viewHolder.recyclerButtonView.getLayoutManager().onSaveInstanceState();

                        mFeedType = FEED_TYPE_DETAIL;
                        if(mListener==null) return;
                        mListener.onDetail(buttonRecyclerViewState);
                    }

                    @Override
                    public void onEcosystem() {
                        buttonRecyclerViewState = viewHolder.recyclerButtonView.getLayoutManager().onSaveInstanceState();

                        mFeedType = FEED_TYPE_ECOSYSTEM;
                        if(mListener==null) return;
                        mListener.onEcosystem(buttonRecyclerViewState);
                    }

                    @Override
                    public void onFavShops() {
                        buttonRecyclerViewState = viewHolder.recyclerButtonView.getLayoutManager().onSaveInstanceState();

                        mFeedType = FEED_TYPE_FAVORITE_SHOP;
                        if(mListener==null) return;
                        mListener.onFavShops(buttonRecyclerViewState);
                    }

                    @Override
                    public void onFavProducts() {
                        buttonRecyclerViewState = viewHolder.recyclerButtonView.getLayoutManager().onSaveInstanceState();

                        mFeedType = FEED_TYPE_FAVORITE_PRODUCT;
                        if(mListener==null) return;
                        mListener.onFavProducts(buttonRecyclerViewState);
                    }

                    @Override
                    public void onCall() {
                        // Calling does not change the feed type; only the strip position is saved
                        // and forwarded.
                        buttonRecyclerViewState = viewHolder.recyclerButtonView.getLayoutManager().onSaveInstanceState();

                        if(mListener==null) return;
                        mListener.onCall(buttonRecyclerViewState);
                    }

                    // Opens a fixed web page through an ACTION_VIEW intent, without saving the
                    // strip position or changing the feed type.
                    @Override
                    public void onTrustWallet() {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.shop-portal.example/index.php/Site/redirect/trustWallet"));
                        mContext.startActivity(intent);
                    }

                    @Override
                    public void onFavorite() {
                        // The favorite view needs no list from the listener because its two tiles
                        // are fixed, so this callback rebinds right away after notifying the
                        // listener.
                        buttonRecyclerViewState = viewHolder.recyclerButtonView.getLayoutManager().onSaveInstanceState();

                        mFeedType = FEED_TYPE_FAVORITE;
                        if(mListener==null) return;
                        mListener.onFavoriteShopsAndProducts(buttonRecyclerViewState);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onChat() {
                        // Opens a chat room with the shop's member as the destination. It copies
                        // that member's uuid, name and last name together with the shop's name and
                        // profile image, so the shop must have a member for this tap.
                        ChatRoomFragment fragment = new ChatRoomFragment();
                        Bundle params = new Bundle();
                        Member member = new Member();
                        member.setUuid(mShop.getMember().getUuid());
                        member.setShopName(mShop.getName());
                        member.setName(mShop.getMember().getName());
                        member.setLastname(mShop.getMember().getLastname());
                        member.setShopProfileImage(mShop.getProfileImage());
                        params.putParcelable("dest_member", member);
                        fragment.setArguments(params);
                        ((PortalActivity) mContext).nextFragment(fragment, TAG);
                        ((PortalActivity) mContext).hideTabBar();
                    }
                });
                // PREVENT_WHEN_EMPTY delays the button adapter's own state restore until it has
                // items.
                buttonAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
                viewHolder.recyclerButtonView.setAdapter(buttonAdapter);
                // Reapplies the saved strip position after the new button adapter is attached. The
                // position comes from the last button tap or from setButtonScrollState.
                viewHolder.recyclerButtonView.getLayoutManager().onRestoreInstanceState(buttonRecyclerViewState);

                break;
            case VIEWTYPE_ECOSYSTEM_VIDEO:
                final VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
                // Videos occupy positions 1 to mVideos.size(), so position 1 reads video 0.
                final Video video = mVideos.get(position-1);

                // Only the thumbnail is shown; a tap hands the whole Video to the action listener
                // when one is set.
                Picasso.with(mContext).load(video.getThumbnail_url()).into(videoViewHolder.img);

                videoViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mActionListener==null) return;
                        mActionListener.viewVideo(video);
                    }
                });

                break;

            case VIEWTYPE_ECOSYSTEM_NEWS_HEADER:
                final LabelHeaderViewHolder labelViewHolder = (LabelHeaderViewHolder) holder;

                // The news header always shows the same company-news string.
                labelViewHolder.lbl.setText(mContext.getString(R.string.company_news));

                break;

            case VIEWTYPE_ECOSYSTEM_NEWS:
                final NewsViewHolder newsViewHolder = (NewsViewHolder) holder;
                // Skips the shop header and the news header as well as the videos. With three
                // videos, position 5 reads news item 0.
                final News news = mListNews.get(position-1-1-mVideos.size());

                newsViewHolder.lblTopic.setText(news.getTopic());
                newsViewHolder.lblDetail.setText(news.getDetail());
                // Each news item is assumed to carry an image, since its medium URL is read
                // without a check.
                Picasso.with(mContext).load(news.getImage().getMedium()).into(newsViewHolder.img);

                break;

            default:
                showFeed(holder, position);
                break;
        }
    }

    /**
     * Binds every body row that is not an ecosystem row, branching on mFeedType. The holder class
     * was chosen with the same type at creation, so each cast here matches it.
     */
    private void showFeed(RecyclerView.ViewHolder holder, final int position) {
        if(mFeedType==FEED_TYPE_POST) {
            final FeedPostViewHolder viewHolder = (FeedPostViewHolder) holder;

            // The body rows map to list index position - 1, because the header takes position 0.
            final Feed feed = mPosts.get(position - 1);
            viewHolder.lblTopic.setText(feed.getTopic());
            try {
                // The server timestamp is reformatted for display. When it does not parse, the raw
                // string is shown instead, so a malformed date never leaves the label blank.
                viewHolder.lblCreated.setText(outSDF.format(inSDF.parse(feed.getCreated())));
            } catch (ParseException e) {
                viewHolder.lblCreated.setText(feed.getCreated());
                e.printStackTrace();
            }

            // A post without a shop shows an empty shop name and no logo.
            viewHolder.lblShopName.setText(feed.getShop() == null ? "" : feed.getShop().getName());
            if(feed.getShop()!=null && feed.getShop().getProfileImage()!=null)
                Picasso.with(mContext).load(feed.getShop().getProfileImage().getSmall()).into(viewHolder.imgLogo);
            else
                viewHolder.imgLogo.setImageBitmap(null);
            // The first image is shown; with none the picture is cleared and a pending load
            // cancelled, so a recycled row does not keep the previous post's.
            if(feed.getImages().size() > 0)
                Picasso.with(mContext).load(feed.getImages().get(0).getMedium()).into(viewHolder.imgPicture);
            else {
                Picasso.with(mContext).cancelRequest(viewHolder.imgPicture);
                viewHolder.imgPicture.setImageBitmap(null);
            }

            // The edit button appears only on posts whose shop is the signed-in user's own shop,
            // and a tap asks the action listener to edit that post.
            if(feed.getShop()!=null && feed.getShop().getId()==MyApplication.getInstance().getShop().getId())
                viewHolder.btnSetting.setVisibility(View.VISIBLE);
            else
                viewHolder.btnSetting.setVisibility(View.GONE);

            viewHolder.btnSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActionListener.editPost(feed);
                }
            });

        } else if(mFeedType==FEED_TYPE_FAVORITE) {
            final FavoriteViewHolder viewHolder = (FavoriteViewHolder) holder;
            // Row 1 is the favorite-shops tile and row 2 the favorite-products tile. Each sets its
            // own image and tap target, so a recycled tile is always fully rewritten.
            if(position-1==0) {
                viewHolder.img.setImageResource(R.drawable.image_placeholder_fav_shop);
                viewHolder.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActionListener.viewFavoriteShops();
                    }
                });
            } else if(position-1==1) {
                viewHolder.img.setImageResource(R.drawable.image_placeholder_fav_product);
                viewHolder.img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActionListener.viewFavoriteProducts();
                    }
                });
            }
        } else if(mFeedType==FEED_TYPE_FAVORITE_PRODUCT) {
            final ProductViewHolder viewHolder = (ProductViewHolder) holder;
            // Favorite products take the row's item at position - 1. The product's shop must be
            // present, since its name and logo are read without a check.
            final Product product = mFavProducts.get(position-1);

            viewHolder.lblShopName.setText(product.getShop().getName());
            if(product.getDistrict() != null) {
                // The Thai district and province names are shown when the app language is "th",
                // and the English names otherwise. The province is read only when a district is
                // present.
                if(MyApplication.getInstance().getLang().equals("th"))
                    viewHolder.lblAddress.setText(product.getDistrict().getName_th()+" "+product.getProvince().getName_th());
                else
                    viewHolder.lblAddress.setText(product.getDistrict().getName_en()+" "+product.getProvince().getName_en());
            } else
                viewHolder.lblAddress.setText("");

            try {
                // The creation date is handled like a post's, falling back to the raw string when
                // it cannot be parsed.
                viewHolder.lblCreated.setText(outSDF.format(inSDF.parse(product.getCreated())));
            } catch (ParseException e) {
                viewHolder.lblCreated.setText(product.getCreated());
                e.printStackTrace();
            }
            if(product.getImages().size() > 0)
                Picasso.with(mContext).load(product.getImages().get(0).getMedium()).into(viewHolder.imgItem);
            else
                viewHolder.imgItem.setImageBitmap(null);
            if(product.getShop().getProfileImage()!=null)
                Picasso.with(mContext).load(product.getShop().getProfileImage().getSmall()).into(viewHolder.imgLogo);
            else
                viewHolder.imgLogo.setImageBitmap(null);

            viewHolder.lblName.setText(product.getName());
            // Groups digits by thousands with no decimals, so 1234567 points show as 1,234,567 and
            // 0 shows as 0.
            DecimalFormat formatter = new DecimalFormat("#,###,###");
            viewHolder.lblPoint.setText(formatter.format(product.getPoint()));

            // An empty product follow id shows the plain heart, and a non-empty id shows the
            // orange one.
            if(TextUtils.isEmpty(product.getProduct_follow_id()))
                viewHolder.imgHeart.setImageResource(R.drawable.icon_heart_product);
            else
                viewHolder.imgHeart.setImageResource(R.drawable.icon_heart_product_orange);

            viewHolder.imgHeart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A heart tap removes the product from favorites on the server. On success it
                    // is dropped from mFavProducts and the list rebinds, which also changes the
                    // caller's list because the adapter keeps the list it was given. On failure a
                    // warning dialog shows the error.
                    Member.dislikeProduct(mContext, product.getUuid(), new Member.OnProductDislikeResultListener() {

                        @Override
                        public void onResponse(boolean responseMap) {
                            mFavProducts.remove(product);
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onError(ServiceError error) {
                            showError(error);
                        }
                    });
                }
            });

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mActionListener==null) return;
                    mActionListener.viewProduct(product);
                }
            });

        } else if(mFeedType==FEED_TYPE_FAVORITE_SHOP) {
            final ShopItemViewHolder viewHolder = (ShopItemViewHolder) holder;
            // Favorite shops take the row's item at position - 1. The same Shop object is captured
            // by the carousel, unfollow and row tap handlers.
            final Shop shop = mFavShops.get(position-1);

            if(shop.getProfileImage()!=null)
                Picasso.with(mContext).load(shop.getProfileImage().getSmall()).into(viewHolder.imgLogo);
            else
                viewHolder.imgLogo.setImageBitmap(null);
            viewHolder.lblShopName.setText(shop.getName());
            // A favorite shop without a district or province shows no address.
            if(shop.getDistrict() == null || shop.getProvince() == null)
                viewHolder.lblAddress.setText("");
            else if(MyApplication.getInstance().getLang().equals("th"))
                viewHolder.lblAddress.setText(shop.getDistrict().getName_th()+" "+shop.getProvince().getName_th());
            else
                viewHolder.lblAddress.setText(shop.getDistrict().getName_en()+" "+shop.getProvince().getName_en());

            viewHolder.carousel.setOnScrollListener(new CarouselOnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int i, int i1, int newPosition, @Nullable CarouselItem carouselItem) {
                    // Shows the current page as one-based against the carousel's item count. Java
                    // adds newPosition + 1 before joining the strings, so index 1 of four images
                    // shows 2/4.
                    viewHolder.lblPageState.setText(newPosition+1+"/"+viewHolder.carousel.getData().size());
                }

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int i, int i1, @Nullable CarouselItem carouselItem) {

                }
            });

            // The carousel is built from the medium URLs of all the shop's images.
            List<CarouselItem> list = new ArrayList<>();
            for (int i = 0; i < shop.getImages().size(); i++) {
                list.add(new CarouselItem(shop.getImages().get(i).getMedium()));
            }
            // A tap on any image opens the shop, just like a tap on the row.
            viewHolder.carousel.setCarouselListener(new CarouselListener() {
                @Nullable
                @Override
                public ViewBinding onCreateViewHolder(@NonNull LayoutInflater layoutInflater, @NonNull ViewGroup viewGroup) {
                    return null;
                }

                @Override
                public void onBindViewHolder(@NonNull ViewBinding viewBinding, @NonNull CarouselItem carouselItem, int i) {

                }

                @Override
                public void onClick(int i, @NonNull CarouselItem carouselItem) {
                    if(mActionListener==null) return;
                    mActionListener.viewShop(shop);
                }

                @Override
                public void onLongClick(int i, @NonNull CarouselItem carouselItem) {

                }
            });

            viewHolder.lblUnfollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unfollowing calls the server. On success the shop is removed from mFavShops
                    // and the list rebinds; on failure a warning dialog appears.
                    Member.dislikeShop(mContext, shop.getUuid(), new Member.OnShopDislikeResultListener() {

                        @Override
                        public void onResponse(boolean responseMap) {
                            mFavShops.remove(shop);
                            notifyDataSetChanged();
                        }

                        @Override
                        public void onError(ServiceError error) {
                            showError(error);
                        }
                    });
                }
            });
            // The new images are set after the scroll and tap listeners, so the page label handler
            // is already in place when the carousel reports its position.
            viewHolder.carousel.setData(list);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mActionListener==null) return;
                    mActionListener.viewShop(shop);
                }
            });
        } else if(mFeedType==FEED_TYPE_DETAIL) {
            // The detail card shows the adapter's current mShop text, while its map uses the shop
            // captured when the holder was created.
            final ShopDetailViewHolder viewHolder = (ShopDetailViewHolder) holder;
            viewHolder.lblDetail.setText(mShop.getDetail());
            viewHolder.lblCondition.setText(mShop.getShopCondition());
        } else if(mFeedType==FEED_TYPE_SHOP) {
            final ShopProductViewHolder viewHolder = (ShopProductViewHolder) holder;
            final Product product = mShopProducts.get(position-1);

            // A product without images shows no picture.
            if(product.getImages().size() > 0) {
                Log.i("TAG_DEBUG_INFO", product.getImages().get(0).getMedium());
                Picasso.with(mContext).load(product.getImages().get(0).getMedium()).into(viewHolder.imgProduct);
            } else
                viewHolder.imgProduct.setImageBitmap(null);

            // An isValid value of 0 marks the product sold out. The picture turns grayscale
            // through a zero-saturation color matrix, the price turns gray with the disabled point
            // icon, and the sold-out badge appears.
            if(product.getIsValid()==0) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);

                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                viewHolder.imgProduct.setColorFilter(filter);
                viewHolder.lblPrice.setTextColor(Color.GRAY);
                viewHolder.lblPrice.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_point_product_page_disable, 0, 0, 0);
                viewHolder.imgSoldOut.setVisibility(View.VISIBLE);
            } else {
                // Every sold-out change is undone for valid products, because holders are recycled
                // and might still carry the grayscale filter, gray text or badge from an earlier
                // row.
                viewHolder.imgProduct.setColorFilter(null);
                viewHolder.lblPrice.setTextColor(mContext.getResources().getColor(R.color.theme_color));
                viewHolder.lblPrice.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_point_product_page, 0, 0, 0);
                viewHolder.imgSoldOut.setVisibility(View.GONE);
            }

            DecimalFormat formatter = new DecimalFormat("#,###,###");
            // Shop product prices use the same grouping as the favorite products, for example
            // 25000 shows as 25,000.
            viewHolder.lblPrice.setText(formatter.format(product.getPoint()));

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mActionListener==null) return;
                    mActionListener.viewProduct(product);
                }
            });
        }
    }

    /**
     * Each data setter stores the given list itself, with null replaced by an empty list, and
     * rebinds everything. Later changes to the caller's list show up at the next rebind.
     */
    public void setProducts(List<Product> list) {
        if(list==null)
            mShopProducts = new ArrayList<>();
        else
            mShopProducts = list;
        notifyDataSetChanged();
    }

    public void setFeeds(List<Feed> list) {
        if(list==null)
            mPosts = new ArrayList<>();
        else
            mPosts = list;
        notifyDataSetChanged();
    }

    public void setFavShops(List<Shop> list) {
        if(list==null)
            mFavShops = new ArrayList<>();
        else
            mFavShops = list;
        notifyDataSetChanged();
    }

    public void setFavProducts(List<Product> list) {
        if(list==null)
            mFavProducts = new ArrayList<>();
        else
            mFavProducts = list;
        notifyDataSetChanged();
    }

    /**
     * Lets the caller hand back a strip position, typically the one it received in a menu
     * callback; the next header bind restores it.
     */
    public void setButtonScrollState(Parcelable buttonRecyclerViewState) {
        this.buttonRecyclerViewState = buttonRecyclerViewState;
        notifyDataSetChanged();
    }

    /**
     * Replaces the shop shown in the header and the detail text, then rebinds.
     */
    public void setShop(Shop shop) {
        this.mShop = shop;
        notifyDataSetChanged();
    }

    public void setVideos(List<Video> videos) {
        if(videos==null)
            mVideos = new ArrayList<>();
        else
            mVideos = videos;
        notifyDataSetChanged();
    }

    public void setNewsList(List<News> newsList) {
        if(newsList==null)
            mListNews = new ArrayList<>();
        else
            mListNews = newsList;
        notifyDataSetChanged();
    }

    public int getFeedType() {
        return mFeedType;
    }

    /**
     * Changes only the stored type and triggers no rebind; the rows follow the new type once a
     * setter or notify call comes after it.
     */
    public void setFeedType(int feedType) {
        this.mFeedType = feedType;
    }

    /**
     * Shows a warning dialog titled "Warning" with the error's message and an OK button that only
     * dismisses it.
     */
    protected void showError(ServiceError error) {
        new LottieAlertDialog.Builder(mContext, DialogTypes.TYPE_WARNING, null)
                .setTitle("Warning")
                .setDescription(error.getMessage())
                .setPositiveText("OK")
                .setPositiveTextColor(Color.parseColor("#ffffff"))
                .setPositiveListener(new ClickListener() {
                    @Override
                    public void onClick(@NonNull LottieAlertDialog lottieAlertDialog) {
                        lottieAlertDialog.dismiss();
                    }
                }).build().show();
    }

    /**
     * Looks up every header view once. Bind code reaches these fields directly because the holder
     * is nested in the adapter.
     */
    public static class ShopInfoViewHolder extends RecyclerView.ViewHolder {
        private final ImageCarousel carousel;
        private final View btnSetting, btnBack;
        private final ImageViewZoom imgLogo;
        private final TextView lblShopName, lblShopDetail, lblHeader, lblMember, lblMemberCode, lblShopCategory;
        private final ImageView btnShopStatus, btnFollow;
        private final View btnAddProduct, btnChat;
        private final View viewHeader, viewShopCategory;
        private final RecyclerView recyclerButtonView;

        public ShopInfoViewHolder(Context context, View view) {
            super(view);
            carousel = view.findViewById(R.id.carousel);
            btnSetting = view.findViewById(R.id.btnSetting);
            btnBack = view.findViewById(R.id.btnBack);
            imgLogo = view.findViewById(R.id.imgLogo);
            lblShopName = view.findViewById(R.id.lblShopName);
            lblShopDetail = view.findViewById(R.id.lblDetail);
            lblHeader = view.findViewById(R.id.lblHeader);
            lblMember = view.findViewById(R.id.lblMember);
            btnShopStatus = view.findViewById(R.id.btnShopStatus);
            btnFollow = view.findViewById(R.id.btnFollow);
            btnAddProduct = view.findViewById(R.id.btnAddProduct);
            btnChat = view.findViewById(R.id.btnChat);
            viewHeader = view.findViewById(R.id.viewHeader);
            recyclerButtonView = view.findViewById(R.id.recyclerButtonView);
            lblMemberCode = view.findViewById(R.id.lblMemberCode);
            lblShopCategory = view.findViewById(R.id.lblShopCategory);
            viewShopCategory = view.findViewById(R.id.viewShopCategory);

            // The button strip scrolls horizontally; its layout manager is the one whose position
            // is saved and restored.
            recyclerButtonView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        }
    }

    /**
     * Holds one post row, whose picture is a zoomable image view.
     */
    public static class FeedPostViewHolder extends RecyclerView.ViewHolder {
        private final TextView lblShopName, lblCreated, lblTopic;
        private ImageView imgLogo;
        private ImageViewZoom imgPicture;
        private ImageView btnSetting;

        public FeedPostViewHolder(View view) {
            super(view);
            lblShopName = view.findViewById(R.id.lblShopName);
            lblCreated = view.findViewById(R.id.lblCreated);
            lblTopic = view.findViewById(R.id.lblTopic);
            imgLogo = view.findViewById(R.id.imgLogo);
            imgPicture = view.findViewById(R.id.imgPicture);
            btnSetting = view.findViewById(R.id.btnSetting);

            // Saving is allowed only through the zoom view's dialog.
            ImageViewZoomConfig config = new ImageViewZoomConfig.Builder()
                    .saveProperty(true)
                    .saveMethod(ImageViewZoomConfig.ImageViewZoomConfigSaveMethod.onlyOnDialog)
                    .build();

            imgPicture.setConfig(config);
            // Save target folder "ImageViewZoom", file named by the current time in milliseconds,
            // JPEG at full quality; the result is shown as a toast.
            imgPicture.saveImage(((Activity)view.getContext()), "ImageViewZoom", String.valueOf(System.currentTimeMillis()), Bitmap.CompressFormat.JPEG, 100, config, new SaveFileListener() {
                @Override
                public void onSuccess(File file) {
                    Toast.makeText(view.getContext(), "Success", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFail(Exception e) {
                    Toast.makeText(view.getContext(), "Error Save", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Holds one favorite-product row with its shop, address, date, name, point and heart views.
     */
    public static class ProductViewHolder extends RecyclerView.ViewHolder {
        private final TextView lblShopName, lblAddress, lblCreated, lblName, lblPoint;
        private final ImageView imgLogo, imgItem, imgHeart;

        public ProductViewHolder(View view) {
            super(view);
            lblShopName = view.findViewById(R.id.lblShopName);
            lblCreated = view.findViewById(R.id.lblCreated);
            lblAddress = view.findViewById(R.id.lblAddress);
            lblName = view.findViewById(R.id.lblName);
            lblPoint = view.findViewById(R.id.lblPoint);
            imgLogo = view.findViewById(R.id.imgLogo);
            imgItem = view.findViewById(R.id.imgItem);
            imgHeart = view.findViewById(R.id.imgHeart);
        }
    }

    /**
     * Holds one favorite-shop row with its image carousel, page label and unfollow label.
     */
    public static class ShopItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView lblShopName, lblUnfollow, lblAddress, lblPageState;
        private final ImageCarousel carousel;
        private final ImageView imgLogo;

        public ShopItemViewHolder(View view) {
            super(view);
            lblShopName = view.findViewById(R.id.lblShopName);
            lblUnfollow = view.findViewById(R.id.lblUnfollow);
            lblAddress = view.findViewById(R.id.lblAddress);
            lblPageState = view.findViewById(R.id.lblPageState);
            carousel = view.findViewById(R.id.carousel);
            imgLogo = view.findViewById(R.id.imgLogo);
        }
    }

    /**
     * Binds the detail card and, on tall enough screens, a map marking the shop's position.
     */
    public static class ShopDetailViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback {
        private final TextView lblDetail, lblCondition ;
        private final FrameLayout frameLayout;
        private Context mContext;
        private Shop shop;
        private GoogleMap map;

        public ShopDetailViewHolder(Context context, View view, Shop shop) {
            super(view);
            mContext = context;
            this.shop = shop;
            lblCondition = view.findViewById(R.id.lblCondition);
            lblDetail = view.findViewById(R.id.lblDetail);
            frameLayout = view.findViewById(R.id.fragment_content_inside);

            // Converts the screen height to density-independent pixels and hides the location
            // section at 480 or below. For example, 1920 pixels at density 3.0 gives 640 and shows
            // the map, while 800 pixels at density 2.0 gives 400 and hides it.
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            if (displayMetrics.heightPixels / displayMetrics.density <= 480) {
                View viewLocation = view.findViewById(R.id.viewLocation);
                viewLocation.setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.viewLocation).setVisibility(View.VISIBLE);

                // A new map fragment is placed into the card's container through the activity's
                // fragment manager each time a detail holder is created, and onMapReady is called
                // once the map is ready.
                SupportMapFragment fragment = new SupportMapFragment();

                FragmentTransaction ft = ((AppCompatActivity) mContext).getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_content_inside, fragment);
                ft.commit();

                fragment.getMapAsync(this);
            }
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            map = googleMap;
            // A shop with an empty latitude or longitude gets no map; the container is hidden and
            // no marker is added.
            if (TextUtils.isEmpty(shop.getLatitude()) || TextUtils.isEmpty(shop.getLongitude())) {
                frameLayout.setVisibility(View.GONE);
                return;
            } else {
                frameLayout.setVisibility(View.VISIBLE);
            }

            // Both coordinates are stored as text and parsed to doubles for the marker and camera
            // position.
            LatLng currentLatLng = new LatLng(Double.parseDouble(shop.getLatitude()), Double.parseDouble(shop.getLongitude()));
            map.addMarker(new MarkerOptions()
                    .position(currentLatLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.custom_marker))
                    .title(shop.getName()));

            // Centers the camera on the shop at zoom level 13 without animation.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(currentLatLng, 13);

            map.moveCamera(cameraUpdate);
        }
    }

    /**
     * Holds one shop-product tile: the picture, the point price and the sold-out badge.
     */
    public static class ShopProductViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgProduct;
        private final TextView lblPrice;
        private final ImageView imgSoldOut;

        public ShopProductViewHolder(View view) {
            super(view);
            imgProduct = view.findViewById(R.id.imgProduct);
            lblPrice = view.findViewById(R.id.lblPrice);
            imgSoldOut = view.findViewById(R.id.imgSoldOut);
        }
    }

    /**
     * Holds the single label used for the ecosystem news header.
     */
    public static class LabelHeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView lbl;

        public LabelHeaderViewHolder(View view) {
            super(view);
            lbl = view.findViewById(R.id.lbl);
        }
    }

    /**
     * Holds one news row with its image, topic and detail.
     */
    public static class NewsViewHolder extends RecyclerView.ViewHolder {
        private final ImageView img;
        private final TextView lblTopic, lblDetail;

        public NewsViewHolder(View view) {
            super(view);
            img = view.findViewById(R.id.img);
            lblTopic = view.findViewById(R.id.lblTopic);
            lblDetail = view.findViewById(R.id.lblDetail);
        }
    }

    /**
     * Holds one video row, which shows only a thumbnail.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        private final ImageView img;

        public VideoViewHolder(View view) {
            super(view);
            img = view.findViewById(R.id.img);
        }
    }

    /**
     * Holds one of the two favorite tiles.
     */
    public static class FavoriteViewHolder extends RecyclerView.ViewHolder {
        private final ImageView img;

        public FavoriteViewHolder(View view) {
            super(view);
            img = view.findViewById(R.id.img);
        }
    }

    /**
     * Called by the header buttons after the feed type changes. Each call carries the button
     * strip's saved position so the receiver can return it through setButtonScrollState.
     */
    public interface OnShopMenuClickListener {
        void onProduct(Parcelable buttonRecyclerViewState);
        void onPost(Parcelable buttonRecyclerViewState);
        void onDetail(Parcelable buttonRecyclerViewState);
        void onFavoriteShopsAndProducts(Parcelable buttonRecyclerViewState);
        void onFavShops(Parcelable buttonRecyclerViewState);
        void onFavProducts(Parcelable buttonRecyclerViewState);
        void onEcosystem(Parcelable buttonRecyclerViewState);
        void onCall(Parcelable buttonRecyclerViewState);
    }

    /**
     * Receives the taps that need the host screen, such as follow changes, chat, navigation and
     * opening items.
     */
    public interface OnShopInfoActionListener {
        void likeShop(Shop shop);
        void dislikeShop(Shop shop);
        void openChat(Shop shop);
        void viewVideo(Video video);
        void addProduct();
        void viewFavoriteShops();
        void viewFavoriteProducts();
        void viewProduct(Product product);
        void viewShop(Shop shop);
        void editPost(Feed feed);
        void setting();
        void back();
    }

}
