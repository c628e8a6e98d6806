package th.co.calvino.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import th.co.calvino.PortalActivity;
import th.co.calvino.R;
import th.co.calvino.adapter.ProductFeedAdapter;
import th.co.calvino.model.Member;
import th.co.calvino.model.Product;
import th.co.calvino.model.ServiceError;
import th.co.calvino.model.Shop;

/**
 * Root of the Home tab: the products shared to the feed, newest share first, loaded page by page
 * as the list is scrolled to its end.
 */
public class HomeProductFeedFragment extends AbstractFragment {
    private static final String TAG = HomeProductFeedFragment.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private ProductFeedAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;

    /**
     * The pages loaded so far. It outlives the view, so a re-created view (back navigation) shows
     * it again without loading. The adapter holds this same list and is the only one that appends
     * to it.
     */
    private final List<Product> mProducts = new ArrayList<>();

    /**
     * Paging cursor, the uuid of the last product received; null asks for the first page.
     */
    private String lastUUID = null;
    /**
     * loading blocks a second request while one is out. loadedAll is set by an empty page and is
     * never reset in this class, so the feed then stops loading.
     */
    private boolean loading = false;
    private boolean loadedAll = false;
    int visibleItemCount, totalItemCount, pastVisiblesItems;

    public HomeProductFeedFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_product_feed, container, false);
        _outletObject(view);
        return view;
    }

    private void _outletObject(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        mAdapter = new ProductFeedAdapter(getContext(), mProducts, new ProductFeedAdapter.ProductFeedActionListener() {
            @Override
            public void onLike(final Product product) {
                Member.likeProduct(getContext(), product.getUuid(), new Member.OnProductLikeResultListener() {
                    @Override
                    public void onResponse(int followID) {
                        // A non-null follow id marks the product as liked here; onDislike sets it
                        // back to null.
                        product.setProduct_follow_id(String.valueOf(followID));
                        // The product is changed in place, and its row is found by lookup because
                        // the list may have grown since the tap.
                        _notifyProductChanged(product);
                    }

                    @Override
                    public void onError(ServiceError error) {
                        showError(error);
                    }
                });
            }

            @Override
            public void onDislike(final Product product) {
                Member.dislikeProduct(getContext(), product.getUuid(), new Member.OnProductDislikeResultListener() {
                    @Override
                    public void onResponse(boolean result) {
                        product.setProduct_follow_id(null);
                        _notifyProductChanged(product);
                    }

                    @Override
                    public void onError(ServiceError error) {
                        showError(error);
                    }
                });
            }

            @Override
            public void onView(Product product) {
                ProductDetailFragment fragment = new ProductDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("product", product);
                fragment.setArguments(bundle);
                ((PortalActivity) getActivity()).nextFragment(fragment, TAG);
            }

            @Override
            public void onShopInfo(Shop shop) {
                ShopInfoFragment fragment = new ShopInfoFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("shop", shop);
                fragment.setArguments(bundle);
                ((PortalActivity) getActivity()).nextFragment(fragment, TAG);
            }
        });
        // Scroll restoration waits until the adapter has rows, so a re-created view gets its old
        // position back over the kept pages.
        mAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only scrolling down can trigger the next page.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    if (!loading && !loadedAll) {
                        // The last row is on screen, e.g. 2 visible from position 3 of 5 items.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            refresh();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the first time: a returning view already shows the kept pages through the adapter.
        if (mProducts.isEmpty() && !loading && !loadedAll) {
            refresh();
        }
    }

    private void _notifyProductChanged(Product product) {
        int index = mProducts.indexOf(product);
        // The index is -1 when the product is no longer in the list, and the adapter is null
        // before the first view is built.
        if (index >= 0 && mAdapter != null) {
            mAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Loads the page after lastUUID (the first page while it is null) and appends it.
     */
    @Override
    protected void refresh() {
        if (loading || loadedAll) {
            return;
        }
        loading = true;

        showLoading(true);
        Product.getFeed(getContext(), lastUUID, new Product.OnGetProductsListener() {
            @Override
            public void onResponse(List<Product> products) {
                showLoading(false);
                loading = false;

                // An empty page ends paging; the cursor stays on the last product received.
                if (products.size() == 0) {
                    loadedAll = true;
                    return;
                }

                lastUUID = products.get(products.size() - 1).getUuid();

                // The adapter's list is mProducts itself, so appending through the adapter adds the
                // page once; addProducts does not notify, so the inserted range is signalled here.
                int start = mProducts.size();
                mAdapter.addProducts(products);
                mAdapter.notifyItemRangeInserted(start, products.size());
            }

            @Override
            public void onError(ServiceError error) {
                showLoading(false);
                loading = false;
                // lastUUID is unchanged, so the next refresh asks for the same page again.
                retryLoading(error);
            }
        });
    }
}
