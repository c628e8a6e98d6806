/*
 * Shows the member's favourite shops as a paged list in which each shop can be opened or removed
 * from favourites. refresh asks Shop.findLikeByMe for the page after lastUUID, appends it to
 * mShops and redraws the adapter. onResume calls it for the first page, and the scroll listener
 * calls it for each later page once the last row comes into view. The loading and loadedAll flags
 * are shared by these paths: they keep requests from overlapping and stop paging after an empty
 * page. Removing a favourite is sent to the server first, and only then is the list changed.
 */
package th.co.calvino.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.labters.lottiealertdialoglibrary.ClickListener;
import com.labters.lottiealertdialoglibrary.DialogTypes;
import com.labters.lottiealertdialoglibrary.LottieAlertDialog;

import java.util.ArrayList;
import java.util.List;

import th.co.calvino.PortalActivity;
import th.co.calvino.R;
import th.co.calvino.adapter.FavoriteShopAdapter;
import th.co.calvino.model.Member;
import th.co.calvino.model.ServiceError;
import th.co.calvino.model.Shop;

public class ShopInfoFavShopFragment extends AbstractFragment {

    private static final String TAG = ShopInfoFavShopFragment.class.getSimpleName();

    private FavoriteShopAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private ImageView mImgBack;
    private TextView mLblHeader;

    private LinearLayoutManager mLayoutManager;
    /**
     * Scratch values that the scroll listener overwrites on every downward scroll; nothing else
     * reads them.
     */
    int visibleItemCount, totalItemCount, pastVisiblesItems;
    /**
     * True from the start of a page request until its response or error arrives; while it is set,
     * neither onResume nor the scroll listener starts another request.
     */
    private boolean loading = false;
    /**
     * Set once a page comes back empty; after that, scrolling never asks for more pages.
     */
    private boolean loadedAll = false;

    /**
     * Paging cursor passed to findLikeByMe: null asks for the first page, otherwise it holds the
     * page_uuid of the last shop received.
     */
    private String lastUUID = null;

    /**
     * Starts empty rather than null, so the size checks in the scroll listener and onResume work
     * before any page arrives.
     */
    private List<Shop> mShops = new ArrayList<>();


    public ShopInfoFavShopFragment() {
        // Required empty public constructor
    }

    public static ShopInfoFavShopFragment newInstance(String param1, String param2) {
        ShopInfoFavShopFragment fragment = new ShopInfoFavShopFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_recyclerview_with_title_and_back, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mImgBack = (ImageView) view.findViewById(R.id.imgBack);
        mLblHeader = (TextView) view.findViewById(R.id.lblHeader);
        mLblHeader.setText(R.string.favorite_shop);

        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PortalActivity) getActivity()).backFragmentStack();
            }
        });

        Log.i("TAG_DEBUG_FAV_SHOP", "CREATE ADAPTER WITH SHOP: " + (mShops != null ? mShops.size() : 0));
        // The adapter is built over mShops, and every change this fragment makes to mShops is
        // followed by notifyDataSetChanged.
        mAdapter = new FavoriteShopAdapter(getContext(), mShops, new FavoriteShopAdapter.OnActionListener() {
            @Override
            public void viewShop(Shop shop) {
                Bundle bundle = new Bundle();
                // The detail screen reads the shop from the "shop" key, and the transaction is
                // tagged with this fragment's TAG.
                bundle.putParcelable("shop", shop);

                ShopInfoFragment fragment = new ShopInfoFragment();
                fragment.setArguments(bundle);
                ((PortalActivity) getActivity()).nextFragment(fragment, TAG);
            }

            @Override
            public void like(Shop shop) {
            }

            @Override
            public void dislike(Shop shop) {
                // The dislike request carries only the shop's uuid; a false result leaves the row
                // in place with no message, and only onError reports a failure.
                Member.dislikeShop(getContext(), shop.getUuid(), new Member.OnShopDislikeResultListener() {
                    @Override
                    public void onResponse(boolean success) {
                        // The shop is dropped locally only once the server reports success.
                        if(success) {
                            mShops.remove(shop);
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(ServiceError e) {
                        showError(e);
                    }
                });
            }
        });
        // Scroll position restored by the RecyclerView waits until the adapter has rows, so after
        // a return it is not lost against an empty list.
        mAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // No paging from scrolling until the first page exists; onResume makes that first
                // request.
                if(mShops.size() <= 0){
                    return;
                }

                if(dy > 0) //check for scroll down
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    // Example: with 5 rows on screen, the first visible at position 15 and 20 rows
                    // in total, 5 + 15 >= 20, so the next page is requested.
                    if (!loading && !loadedAll)
                    {
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount)
                        {
                            refresh();

                            Log.i("TAG_DEBUG_LIST", "Last Item Wow !");

                            //Do pagination.. i.e. fetch new data
                            loading = true;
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

    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only when the list is empty and no page is pending, so coming back to this screen
        // keeps the pages already loaded.
        if(!loading && (mShops == null || mShops.size() == 0))
            refresh();
    }

    @Override
    protected void refresh() {
        Log.i("TAG_DEBUG_FAV_SHOP", "REFRESH");
        // Set before the request so that a resume or scroll during the call does not start a
        // second one.
        loading = true;

        Shop.findLikeByMe(getContext(), lastUUID, new Shop.OnGetShopsListener() {
            @Override
            public void onResponse(List<Shop> shops) {

                // A non-empty page is appended and moves the cursor forward; an empty page ends
                // paging and resets the cursor.
                if(shops.size() > 0){
                    if(mShops == null){
                        mShops = new ArrayList<>();
                    }

                    Log.i("TAG_DEBUG_FAV_SHOP", "TOTAL FAV: "+shops.size());
                    mShops.addAll(shops);
                    // The last shop of the page supplies the cursor for the next call, so the
                    // order of the returned list decides where the next page starts.
                    Shop lastShop = shops.get(shops.size() - 1);

                    lastUUID = lastShop.getPage_uuid();
                    mAdapter.notifyDataSetChanged();
                }else {
                    loadedAll = true;
                    lastUUID = null;
                }

                // Cleared only after the list and cursor are updated, so a scroll triggered by the
                // redraw sees the new cursor.
                loading = false;
            }

            @Override
            public void onError(ServiceError e) {
                // Cleared first, so a later scroll or resume can retry even when no dialog is
                // shown.
                loading = false;
                // A detached fragment has no context for the dialog or its strings, so the error
                // is dropped.
                if (getContext() == null) {
                    return;
                }

                // Choosing yes calls refresh again with the same lastUUID, retrying the page that
                // failed.
                new LottieAlertDialog.Builder(getContext(), DialogTypes.TYPE_WARNING, null)
                        .setTitle(getString(R.string.cannot_load))
                        .setDescription(e.getMessage()+"\n"+getString(R.string.retry_or_not))
                        .setPositiveText(getString(R.string.yes))
                        .setNegativeText(getString(R.string.no))
                        .setPositiveTextColor(Color.parseColor("#ffffff"))
                        .setNegativeTextColor(Color.parseColor("#ffffff"))
                        .setPositiveListener(new ClickListener() {
                            @Override
                            public void onClick(LottieAlertDialog dialog) {
                                refresh();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeListener(new ClickListener() {
                            @Override
                            public void onClick(LottieAlertDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .build().show();
            }
        });
    }
}
