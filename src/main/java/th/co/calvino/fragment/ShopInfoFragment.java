/*
 * Shows a shop's profile page as one RecyclerView whose adapter switches between tabs: the shop's
 * products, its posts, ecosystem videos and news, and the viewer's favourite shops and products.
 * Each tab's list is fetched by its own loader method, cached in a field and handed to the
 * adapter. When the adapter reports a tab click, the callback reuses the cached list or fetches it
 * on first view, then reattaches the adapter while keeping the scroll position. Paged tabs keep
 * their own cursor and done flag, and copy them into the shared lastUUID and loadedAll fields that
 * the scroll listener checks before asking for the next page. The loading flag, set by the paged
 * loaders, keeps the listener from starting another page while one is pending. Clicks in the list
 * open other fragments through the host PortalActivity.
 */
package th.co.calvino.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.labters.lottiealertdialoglibrary.ClickListener;
import com.labters.lottiealertdialoglibrary.DialogTypes;
import com.labters.lottiealertdialoglibrary.LottieAlertDialog;

import java.util.ArrayList;
import java.util.List;

import th.co.calvino.PortalActivity;
import th.co.calvino.R;
import th.co.calvino.adapter.FeedAdapter;
import th.co.calvino.adapter.ShopInfoAdapter;
import th.co.calvino.app.MyApplication;
import th.co.calvino.model.Ecosystem;
import th.co.calvino.model.Feed;
import th.co.calvino.model.Member;
import th.co.calvino.model.News;
import th.co.calvino.model.Product;
import th.co.calvino.model.ServiceError;
import th.co.calvino.model.Shop;
import th.co.calvino.model.Video;

/**
 * Subclass of AbstractFragment that supplies refresh(), which reloads only the tab the adapter
 * currently shows.
 */
public class ShopInfoFragment extends AbstractFragment {
    /**
     * Passed as the tag with every nextFragment call, so each fragment opened from here is
     * recorded under this class's simple name.
     */
    private static final String TAG = ShopInfoFragment.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private ShopInfoAdapter mAdapter;
    private FeedAdapter mPostAdapter;
    /**
     * Three-column grid; the scroll listener reads its child count and first visible position to
     * decide when to load the next page.
     */
    private GridLayoutManager mLayoutManager;

    /**
     * Shop being shown: taken from the arguments, else from the application's current shop, then
     * replaced by the fresh copy _getShopInfo receives. The loaders and like/dislike all use its
     * uuid, so it must be non-null by onViewCreated.
     */
    private Shop mShop;

    // Feed types: 1 products, 2 posts, 4 favourite shops, 5 favourite products, 6 ecosystem
    private int mCurrentFeedType = ShopInfoAdapter.FEED_TYPE_SHOP;
    /**
     * True while a posts, news, favourite shops or favourite products page is in flight; the
     * scroll listener asks for no further page until the callback clears it, on success or on
     * error.
     */
    private boolean loading = false;
    /**
     * Done flag for whichever paged tab is showing. The tab callbacks copy it from that tab's own
     * flag, and a loader sets it only when its empty page belongs to the tab on screen.
     */
    private boolean loadedAll = false;

    /**
     * Per-tab done flags, set when a page comes back empty. They outlive tab switches, so a
     * finished list stays finished when its tab is opened again.
     */
    private boolean loadedAllFeed = false;
    private boolean loadedAllFavShops = false;
    private boolean loadedAllFavProducts = false;
    private boolean loadedAllNews = false;
    /**
     * Scratch values for the scroll listener's end-of-list test, rewritten on each downward
     * scroll.
     */
    int pastVisiblesItems, visibleItemCount, totalItemCount;
    /**
     * Cursor of the shown tab, mirrored from the per-tab cursors below. The loaders send their own
     * tab's cursor, not this one.
     */
    private String lastUUID = null;
    /**
     * Per-tab paging cursors: the uuid of the last item received, sent to get the next page. For
     * example, after a page ending with an item whose uuid is X, the next request passes X. Null
     * asks for the first page, and a cursor is set back to null once its tab runs out.
     */
    private String lastUUIDFeed = null;
    private String lastUUIDFavShop = null;
    private String lastUUIDFavProduct = null;
    private String lastUUIDAllNews = null;
    /**
     * Cached tab data, null until first fetched. Products and videos are replaced whole on each
     * load, while posts, news and favourites are appended page by page.
     */
    private List<Product> mProducts;
    private List<Feed> mFeeds;
    private List<Shop> mFavShops;
    private List<Video> mVideos;
    private List<News> mNewsList;
    private List<Product> mFavProducts;

    /**
     * Public no-argument constructor, which the framework needs in order to recreate the fragment.
     */
    public ShopInfoFragment() {
    }

    /**
     * Builds the fragment with an empty argument bundle. onCreate then finds neither key, so mShop
     * stays null until onCreateView falls back to the application's shop.
     */
    public static ShopInfoFragment newInstance(String param1, String param2) {
        ShopInfoFragment fragment = new ShopInfoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) {
            mShop = MyApplication.getInstance().getShop();
        } else {
            if (getArguments().containsKey("shop")) {
                mShop = getArguments().getParcelable("shop");
            } else if (getArguments().containsKey("edit_feed")) {
                Feed feed = getArguments().getParcelable("edit_feed");
                if (mFeeds != null && mFeeds.size() > 0) {
                    for (int i = 0; i < mFeeds.size(); i++) {
                        if (mFeeds.get(i).getUuid().equals(feed.getUuid())) {
                            mFeeds.set(i, feed);
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop_info, container, false);
        // Fallback for an argument bundle without a "shop" key, such as the one newInstance
        // builds.
        if (mShop == null) {
            mShop = MyApplication.getInstance().getShop();
        }

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Item changes never resize the RecyclerView itself, so it can skip a full relayout of its
        // own bounds when the adapter's contents change.
        mRecyclerView.setHasFixedSize(true);

        // The cast holds for RecyclerView's default animator. Turning off change animations makes
        // notifyDataSetChanged and row refreshes, such as after a like, redraw without a
        // cross-fade.
        SimpleItemAnimator simpleItemAnimator = (SimpleItemAnimator) mRecyclerView.getItemAnimator();
        simpleItemAnimator.setSupportsChangeAnimations(false);
        // The adapter starts on mCurrentFeedType, which reAssignAdapter keeps in step. It takes
        // two listeners: one for tab clicks in the shop menu, and one for item and header actions.
        mAdapter = new ShopInfoAdapter(getContext(), mShop, mCurrentFeedType,
                new ShopInfoAdapter.OnShopMenuClickListener() {
                    @Override
                    public void onProduct(Parcelable state) {
                        if (mProducts != null && mProducts.size() != 0) {
                            mAdapter.setProducts(mProducts);
                        } else {
                            _getProducts();
                        }
                        reAssignAdapter(state);
                    }

                    @Override
                    public void onPost(Parcelable state) {
                        loadedAll = loadedAllFeed;
                        lastUUID = lastUUIDFeed;
                        if (mFeeds == null || mFeeds.size() == 0 || MyApplication.getInstance().isHasUpdatedFeed()) {
                            _getPosts();
                        }
                        reAssignAdapter(state);
                    }

                    @Override
                    public void onDetail(Parcelable state) {
                        reAssignAdapter(state);
                    }

                    @Override
                    public void onEcosystem(Parcelable state) {
                        loadedAll = loadedAllNews;
                        lastUUID = lastUUIDAllNews;
                        if (mVideos == null || mVideos.size() == 0) {
                            _getEcosystemVideos();
                        }
                        reAssignAdapter(state);
                    }

                    @Override
                    public void onFavShops(Parcelable state) {
                        loadedAll = loadedAllFavShops;
                        lastUUID = lastUUIDFavShop;
                        if (mFavShops == null || mFavShops.size() == 0) {
                            _getFavShops();
                        }
                        reAssignAdapter(state);
                    }

                    @Override
                    public void onFavProducts(Parcelable state) {
                        loadedAll = loadedAllFavProducts;
                        lastUUID = lastUUIDFavProduct;
                        if (mFavProducts == null || mFavProducts.size() == 0) {
                            _getFavProducts();
                        }
                        reAssignAdapter(state);
                    }

                    @Override
                    public void onCall(Parcelable state) {
                        Log.i("TAG_DEBUG_SHOPINFO", "CALL: " + mShop.getMember().getTelephone());
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + mShop.getMember().getTelephone()));
                        startActivity(intent);
                    }

                    @Override
                    public void onFavoriteShopsAndProducts(Parcelable state) {
                        reAssignAdapter(state);
                    }
                }, new ShopInfoAdapter.OnShopInfoActionListener() {
            @Override
            public void viewProduct(Product product) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("product", product);

                ProductDetailFragment fragment = new ProductDetailFragment();
                fragment.setArguments(bundle);
                ((PortalActivity) getActivity()).nextFragment(fragment, TAG);
            }

            @Override
            public void viewShop(Shop shop) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("shop", shop);

                ShopInfoFragment fragment = new ShopInfoFragment();
                fragment.setArguments(bundle);
                ((PortalActivity) getActivity()).nextFragment(fragment, TAG);
            }

            @Override
            public void setting() {
                SettingFragment fragment = new SettingFragment();
                ((PortalActivity) getActivity()).nextFragment(fragment, TAG);
            }

            @Override
            public void back() {
                ((PortalActivity) getActivity()).popFragments();
            }

            @Override
            public void addProduct() {
                AddProductFragment fragment = new AddProductFragment();
                ((PortalActivity) getActivity()).nextFragment(fragment, TAG);
            }

            @Override
            public void likeShop(Shop shop) {
                Log.i("TAG_DEBUG_SHOP", "LIKED SHOP");
                Member.likeShop(getContext(), mShop.getUuid(), new Member.OnShopLikeResultListener() {
                    @Override
                    public void onResponse(int result) {
                        mShop.setShop_follow_id(String.valueOf(result));
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(ServiceError error) {
                        showError(error);
                    }
                });
            }

            @Override
            public void dislikeShop(Shop shop) {
                Member.dislikeShop(getContext(), mShop.getUuid(), new Member.OnShopDislikeResultListener() {
                    @Override
                    public void onResponse(boolean result) {
                        mShop.setShop_follow_id(null);
                        mAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(ServiceError error) {
                        showError(error);
                    }
                });
            }

            @Override
            public void viewVideo(Video video) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(video.getVideo_ref()));
                startActivity(browserIntent);
            }

            @Override
            public void editPost(Feed feed) {
                PostPromoteFragment fragment = new PostPromoteFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("feed", feed);
                fragment.setArguments(bundle);
                ((PortalActivity) getActivity()).nextFragment(fragment, TAG);
            }

            @Override
            public void openChat(Shop shop) {

            }

            @Override
            public void viewFavoriteShops() {
                ShopInfoFavShopFragment fragment = new ShopInfoFavShopFragment();
                ((PortalActivity) getActivity()).nextFragment(fragment, TAG);
            }

            @Override
            public void viewFavoriteProducts() {
                ShopInfoFavProductFragment fragment = new ShopInfoFavProductFragment();
                ((PortalActivity) getActivity()).nextFragment(fragment, TAG);
            }

        });
        // Saved scroll state is held back until the adapter has items, so a restored position is
        // not lost against a list that is still empty while data loads.
        mAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        // Hands over whatever was cached before this view existed. Any list may be null until its
        // first fetch, and each later fetch calls the matching setter again.
        mAdapter.setProducts(mProducts);
        mAdapter.setFavProducts(mFavProducts);
        mAdapter.setFavShops(mFavShops);
        mAdapter.setFeeds(mFeeds);
        mAdapter.setNewsList(mNewsList);
        mAdapter.setVideos(mVideos);
        mLayoutManager = new GridLayoutManager(getActivity(), 3);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Full-width rows (the shop info row, or any feed but the shop's products) take all
                // 3 spans; only the product grid packs three items per row, one span each.
                return mAdapter.getItemViewType(position) == ShopInfoAdapter.VIEWTYPE_SHOP_INFO ? 3 : mAdapter.getFeedType() == ShopInfoAdapter.FEED_TYPE_SHOP ? 1 : 3;
            }
        });

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        // Pages only on downward scrolls. The test fires once the laid-out children reach the end.
        // For example, first visible position 17 plus 3 children gives 20, which is at least 20
        // items, so the next page starts.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();
                    if (!loading && !loadedAll) {
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            // The products tab is loaded whole, so it has no branch here, and the
                            // ecosystem branch pages videos rather than news.
                            if (mAdapter.getFeedType() == ShopInfoAdapter.FEED_TYPE_POST) {
                                _getPosts();
                            } else if (mAdapter.getFeedType() == ShopInfoAdapter.FEED_TYPE_ECOSYSTEM) {
                                _getEcosystemVideos();
                            } else if (mAdapter.getFeedType() == ShopInfoAdapter.FEED_TYPE_FAVORITE_PRODUCT) {
                                _getFavProducts();
                            } else if (mAdapter.getFeedType() == ShopInfoAdapter.FEED_TYPE_FAVORITE_SHOP) {
                                _getFavShops();
                            }
                        }
                    }
                }
            }

        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _getShopInfo();
        // The shop header always loads. Products load on the product tab or after an update. Posts
        // load only when the products branch is skipped, starting again from the first page with
        // the cached posts dropped. Videos always load.
        if (mAdapter.getFeedType() == ShopInfoAdapter.FEED_TYPE_SHOP || MyApplication.getInstance().isHasUpdatedProduct()) {
            _getProducts();
        } else if (mAdapter.getFeedType() == ShopInfoAdapter.FEED_TYPE_POST || MyApplication.getInstance().isHasUpdatedFeed()) {
            // The posts cursor, list and both done flags are reset together, so _getPosts asks for
            // page one and nothing stale is appended.
            lastUUIDFeed = null;
            mFeeds = new ArrayList<>();
            loadedAllFeed = false;
            loadedAll = false;
            _getPosts();
        }

        _getEcosystemVideos();
    }

    /**
     * Setting the same adapter again makes RecyclerView drop and rebind every row for the new
     * tab's view types. The layout manager's state is saved before and restored after, so the list
     * keeps its scroll position. mCurrentFeedType is updated first, so a recreated view starts on
     * this tab.
     */
    private void reAssignAdapter(Parcelable state) {
        mCurrentFeedType = mAdapter.getFeedType();
        Parcelable rvState = mRecyclerView.getLayoutManager().onSaveInstanceState();
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setButtonScrollState(state);
        mRecyclerView.getLayoutManager().onRestoreInstanceState(rvState);
    }

    /**
     * Replaces the video list with the response. It never touches loading, so a video request does
     * not block paging. On error, if the fragment is still attached, it offers a retry dialog: yes
     * calls this method again and no just closes it. Every loader below uses the same dialog.
     */
    private void _getEcosystemVideos() {
        Ecosystem.getVideos(getContext(), new Ecosystem.OnGetVideosListener() {
            @Override
            public void onResult(List<Video> list) {
                mVideos = list;
                mAdapter.setVideos(mVideos);
            }

            @Override
            public void onError(ServiceError error) {
                // getContext() is null once the fragment is detached, and getString would then
                // throw, so no dialog is built.
                if (getContext() == null) {
                    return;
                }
                LottieAlertDialog alertDialog = new LottieAlertDialog.Builder(getContext(), DialogTypes.TYPE_WARNING, null)
                        .setTitle(getString(R.string.cannot_load))
                        .setDescription(error.getMessage() + "\n" + getString(R.string.retry_or_not))
                        .setPositiveText(getString(R.string.yes))
                        .setNegativeText(getString(R.string.no))
                        .setPositiveTextColor(Color.parseColor("#ffffff"))
                        .setNegativeTextColor(Color.parseColor("#ffffff"))
                        .setPositiveListener(new ClickListener() {
                            @Override
                            public void onClick(LottieAlertDialog dialog) {
                                _getEcosystemVideos();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeListener(new ClickListener() {
                            @Override
                            public void onClick(LottieAlertDialog lottieAlertDialog) {
                                lottieAlertDialog.dismiss();
                            }
                        })
                        .build();
                alertDialog.show();
            }
        });
    }

    /**
     * Appends the next news page after lastUUIDAllNews and moves that cursor to the last item's
     * uuid. An empty page marks news as finished and resets both cursors to null.
     */
    private void _getEcosystemNews() {
        loading = true;
        Ecosystem.getNewsList(getContext(), lastUUIDAllNews, new Ecosystem.OnGetNewsListener() {
            @Override
            public void onResult(List<News> list) {
                if (list.size() > 0) {
                    if (mNewsList == null) {
                        mNewsList = new ArrayList<>();
                    }
                    mNewsList.addAll(list);
                    lastUUIDAllNews = list.get(list.size() - 1).getUuid();
                    lastUUID = lastUUIDAllNews;
                    mAdapter.setNewsList(mNewsList);
                } else {
                    // The shared flag is the shown tab's; a late page of another tab leaves it.
                    if (mAdapter.getFeedType() == ShopInfoAdapter.FEED_TYPE_ECOSYSTEM) {
                        loadedAll = true;
                    }
                    loadedAllNews = true;
                    lastUUIDAllNews = null;
                    lastUUID = null;
                }
                loading = false;
            }

            @Override
            public void onError(ServiceError error) {
                // loading is cleared before the detached check, so a failed request never leaves
                // paging blocked.
                loading = false;
                if (getContext() == null) {
                    return;
                }
                LottieAlertDialog alertDialog = new LottieAlertDialog.Builder(getContext(), DialogTypes.TYPE_WARNING, null)
                        .setTitle(getString(R.string.cannot_load))
                        .setDescription(error.getMessage() + "\n" + getString(R.string.retry_or_not))
                        .setPositiveText(getString(R.string.yes))
                        .setNegativeText(getString(R.string.no))
                        .setPositiveTextColor(Color.parseColor("#ffffff"))
                        .setNegativeTextColor(Color.parseColor("#ffffff"))
                        .setPositiveListener(new ClickListener() {
                            @Override
                            public void onClick(LottieAlertDialog dialog) {
                                _getEcosystemNews();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeListener(new ClickListener() {
                            @Override
                            public void onClick(LottieAlertDialog lottieAlertDialog) {
                                lottieAlertDialog.dismiss();
                            }
                        })
                        .build();
                alertDialog.show();
            }
        });
    }

    /**
     * Fetches the page of this shop's posts after lastUUIDFeed and appends it; an empty page marks
     * posts as finished.
     */
    private void _getPosts() {
        loading = true;
        // A pending feed update throws away the cached posts and their paging state, so the
        // first page comes back and is not appended to stale items.
        if (MyApplication.getInstance().isHasUpdatedFeed()) {
            mFeeds = new ArrayList<>();
            lastUUIDFeed = null;
            loadedAllFeed = false;
            loadedAll = false;
        }
        Feed.getListByShop(getContext(), mShop.getUuid(), lastUUIDFeed, new Feed.OnGetFeedsListener() {
            @Override
            public void onResponse(List<Feed> list) {
                // The update flag is cleared on any successful response, so only the first request
                // after an update resets the list.
                MyApplication.getInstance().setHasUpdatedFeed(false);
                if (list.size() > 0) {
                    if (mFeeds == null) {
                        mFeeds = new ArrayList<>();
                    }
                    mFeeds.addAll(list);
                    lastUUIDFeed = list.get(list.size() - 1).getUuid();
                    lastUUID = lastUUIDFeed;
                } else {
                    // The shared flag is the shown tab's; a late page of another tab leaves it.
                    if (mAdapter.getFeedType() == ShopInfoAdapter.FEED_TYPE_POST) {
                        loadedAll = true;
                    }
                    loadedAllFeed = true;
                    lastUUID = null;
                    lastUUIDFeed = null;
                }
                // setFeeds runs on both branches, so an empty first page after a reset still shows
                // the emptied list.
                mAdapter.setFeeds(mFeeds);
                loading = false;
            }

            @Override
            public void onError(ServiceError error) {
                loading = false;
                if (getContext() == null) {
                    return;
                }
                LottieAlertDialog alertDialog = new LottieAlertDialog.Builder(getContext(), DialogTypes.TYPE_WARNING, null)
                        .setTitle(getString(R.string.cannot_load))
                        .setDescription(error.getMessage() + "\n" + getString(R.string.retry_or_not))
                        .setPositiveText(getString(R.string.yes))
                        .setNegativeText(getString(R.string.no))
                        .setPositiveTextColor(Color.parseColor("#ffffff"))
                        .setNegativeTextColor(Color.parseColor("#ffffff"))
                        .setPositiveListener(new ClickListener() {
                            @Override
                            public void onClick(LottieAlertDialog dialog) {
                                _getPosts();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeListener(new ClickListener() {
                            @Override
                            public void onClick(LottieAlertDialog lottieAlertDialog) {
                                lottieAlertDialog.dismiss();
                            }
                        })
                        .build();
                alertDialog.show();
            }
        });

    }

    /**
     * Loads the shop's whole product list in one request, replaces the cache and clears the
     * application's product-updated flag. It does not set loading, so it never holds back the
     * scroll listener.
     */
    private void _getProducts() {
        Product.getListByShop(getContext(), mShop.getUuid(), new Product.OnGetProductsListener() {
            @Override
            public void onResponse(List<Product> list) {
                MyApplication.getInstance().setHasUpdatedProduct(false);
                mProducts = list;
                mAdapter.setProducts(mProducts);
            }

            @Override
            public void onError(ServiceError error) {
                if (getContext() == null) {
                    return;
                }
                LottieAlertDialog alertDialog = new LottieAlertDialog.Builder(getContext(), DialogTypes.TYPE_WARNING, null)
                        .setTitle(getString(R.string.cannot_load))
                        .setDescription(error.getMessage() + "\n" + getString(R.string.retry_or_not))
                        .setPositiveText(getString(R.string.yes))
                        .setNegativeText(getString(R.string.no))
                        .setPositiveTextColor(Color.parseColor("#ffffff"))
                        .setNegativeTextColor(Color.parseColor("#ffffff"))
                        .setPositiveListener(new ClickListener() {
                            @Override
                            public void onClick(LottieAlertDialog dialog) {
                                _getProducts();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeListener(new ClickListener() {
                            @Override
                            public void onClick(LottieAlertDialog lottieAlertDialog) {
                                lottieAlertDialog.dismiss();
                            }
                        })
                        .build();
                alertDialog.show();
            }
        });
    }

    /**
     * Pages through the shops the current member likes, with lastUUIDFavShop as the cursor. The
     * request takes no shop uuid, so this list does not depend on mShop.
     */
    private void _getFavShops() {
        loading = true;
        Shop.findLikeByMe(getContext(), lastUUIDFavShop, new Shop.OnGetShopsListener() {
            @Override
            public void onResponse(List<Shop> list) {
                if (list.size() > 0) {
                    if (mFavShops == null) {
                        mFavShops = new ArrayList<>();
                    }
                    mFavShops.addAll(list);
                    lastUUIDFavShop = list.get(list.size() - 1).getUuid();
                    lastUUID = lastUUIDFavShop;
                    mAdapter.setFavShops(mFavShops);
                } else {
                    // The shared flag is the shown tab's; a late page of another tab leaves it.
                    if (mAdapter.getFeedType() == ShopInfoAdapter.FEED_TYPE_FAVORITE_SHOP) {
                        loadedAll = true;
                    }
                    loadedAllFavShops = true;
                    lastUUID = null;
                    lastUUIDFavShop = null;
                }
                loading = false;
            }

            @Override
            public void onError(ServiceError error) {
                loading = false;
                if (getContext() == null) {
                    return;
                }
                LottieAlertDialog alertDialog = new LottieAlertDialog.Builder(getContext(), DialogTypes.TYPE_WARNING, null)
                        .setTitle(getString(R.string.cannot_load))
                        .setDescription(error.getMessage() + "\n" + getString(R.string.retry_or_not))
                        .setPositiveText(getString(R.string.yes))
                        .setNegativeText(getString(R.string.no))
                        .setPositiveTextColor(Color.parseColor("#ffffff"))
                        .setNegativeTextColor(Color.parseColor("#ffffff"))
                        .setPositiveListener(new ClickListener() {
                            @Override
                            public void onClick(LottieAlertDialog dialog) {
                                _getFavShops();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeListener(new ClickListener() {
                            @Override
                            public void onClick(LottieAlertDialog lottieAlertDialog) {
                                lottieAlertDialog.dismiss();
                            }
                        })
                        .build();
                alertDialog.show();
            }
        });
    }

    /**
     * Pages through the products the current member likes, with lastUUIDFavProduct as the cursor
     * and the same append-or-finish rules as favourite shops.
     */
    private void _getFavProducts() {
        Log.i("TAG_DEBUG_FAV_PROD", "GETTING FEED WTIH LAST UUID: " + lastUUIDFavProduct);
        loading = true;
        Product.findLikeByMe(getContext(), lastUUIDFavProduct, new Product.OnGetProductsListener() {
            @Override
            public void onResponse(List<Product> list) {
                if (list.size() > 0) {
                    if (mFavProducts == null) {
                        mFavProducts = new ArrayList<>();
                    }
                    mFavProducts.addAll(list);
                    lastUUIDFavProduct = list.get(list.size() - 1).getUuid();
                    lastUUID = lastUUIDFavProduct;
                    Log.i("TAG_DEBUG_FAV_PROD", "NEW LAST UUID: " + lastUUIDFavProduct);
                    mAdapter.setFavProducts(mFavProducts);
                } else {
                    // The shared flag is the shown tab's; a late page of another tab leaves it.
                    if (mAdapter.getFeedType() == ShopInfoAdapter.FEED_TYPE_FAVORITE_PRODUCT) {
                        loadedAll = true;
                    }
                    loadedAllFavProducts = true;
                    lastUUID = null;
                    lastUUIDFavProduct = null;
                }
                loading = false;
            }

            @Override
            public void onError(ServiceError error) {
                loading = false;
                if (getContext() == null) {
                    return;
                }
                LottieAlertDialog alertDialog = new LottieAlertDialog.Builder(getContext(), DialogTypes.TYPE_WARNING, null)
                        .setTitle(getString(R.string.cannot_load))
                        .setDescription(error.getMessage() + "\n" + getString(R.string.retry_or_not))
                        .setPositiveText(getString(R.string.yes))
                        .setNegativeText(getString(R.string.no))
                        .setPositiveTextColor(Color.parseColor("#ffffff"))
                        .setNegativeTextColor(Color.parseColor("#ffffff"))
                        .setPositiveListener(new ClickListener() {
                            @Override
                            public void onClick(LottieAlertDialog dialog) {
                                _getFavProducts();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeListener(new ClickListener() {
                            @Override
                            public void onClick(LottieAlertDialog lottieAlertDialog) {
                                lottieAlertDialog.dismiss();
                            }
                        })
                        .build();
                alertDialog.show();
            }
        });
    }

    /**
     * Needs mShop's uuid to send the request. The response replaces mShop and goes to the adapter,
     * so later calls, likes and loaders use the server's copy.
     */
    private void _getShopInfo() {
        Log.i("TAG_DEBUG_SHOPINFO", "SHOP UUID: " + mShop.getUuid());
        Shop.info(getContext(), mShop.getUuid(), new Shop.OnGetShopInfoListener() {
            @Override
            public void onResponse(Shop shop) {
                mShop = shop;
                Log.i("TAG_DEBUG_SHOPINFO", "MEMBER TEL: " + shop.getMember().getTelephone());
                mAdapter.setShop(shop);
            }

            @Override
            public void onError(ServiceError error) {
                if (getContext() == null) {
                    return;
                }
                LottieAlertDialog alertDialog = new LottieAlertDialog.Builder(getContext(), DialogTypes.TYPE_WARNING, null)
                        .setTitle(getString(R.string.cannot_load))
                        .setDescription(error.getMessage() + "\n" + getString(R.string.retry_or_not))
                        .setPositiveText(getString(R.string.yes))
                        .setNegativeText(getString(R.string.no))
                        .setPositiveTextColor(Color.parseColor("#ffffff"))
                        .setNegativeTextColor(Color.parseColor("#ffffff"))
                        .setPositiveListener(new ClickListener() {
                            @Override
                            public void onClick(LottieAlertDialog dialog) {
                                _getShopInfo();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeListener(new ClickListener() {
                            @Override
                            public void onClick(LottieAlertDialog lottieAlertDialog) {
                                lottieAlertDialog.dismiss();
                            }
                        })
                        .build();
                alertDialog.show();
            }
        });
    }

    @Override
    protected void refresh() {
        if (mAdapter.getFeedType() == ShopInfoAdapter.FEED_TYPE_SHOP) {
            _getProducts();
        } else if (mAdapter.getFeedType() == ShopInfoAdapter.FEED_TYPE_POST) {
            _getPosts();
        } else if (mAdapter.getFeedType() == ShopInfoAdapter.FEED_TYPE_ECOSYSTEM) {
            if (mVideos == null || mVideos.size() == 0) {
                _getEcosystemVideos();
            }
        } else if (mAdapter.getFeedType() == ShopInfoAdapter.FEED_TYPE_FAVORITE_PRODUCT) {
            _getFavProducts();
        } else if (mAdapter.getFeedType() == ShopInfoAdapter.FEED_TYPE_FAVORITE_SHOP) {
            _getFavShops();
        }
    }
}
