/*
 * Shows a paged list of products narrowed either by a category or by search text, whichever
 * arrived in the arguments. onCreate reads those arguments, onCreateView sets up the list, its
 * like and call actions and a scroll listener, and refresh loads the next page. Each page is
 * appended to mProducts, and lastUUID, loading and loadedAll hold the paging state between refresh
 * calls. The list outlives view rebuilds, so onViewCreated loads only when it is still empty.
 */
package th.co.calvino.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import th.co.calvino.PortalActivity;
import th.co.calvino.R;
import th.co.calvino.adapter.ProductItemAdapter;
import th.co.calvino.model.Category;
import th.co.calvino.model.Member;
import th.co.calvino.model.Product;
import th.co.calvino.model.ServiceError;

public class ProductListFragment extends AbstractFragment {
    private static final String TAG = ProductListFragment.class.getSimpleName();
    private TextView mLblHeader;
    private ImageView mImgBack;
    private RecyclerView mRecyclerView;
    private ProductItemAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Every page received is appended here; it outlives the view, so a rebuilt view shows it
     * without reloading.
     */
    private List<Product> mProducts;
    private Category mCategory;

    /**
     * Paging cursor, uuid of the last product received; null asks for the first page.
     */
    private String lastUUID = null;
    /**
     * Search text from the "filter" argument; null when the list is opened by category.
     */
    private String mFilter = null;
    /**
     * Set while a page request is pending, so the scroll listener does not start another.
     */
    private boolean loading = false;
    /**
     * Set by an empty or null page; stops further page requests from the scroll listener.
     */
    private boolean loadedAll = false;
    int visibleItemCount, totalItemCount, pastVisiblesItems;

    /**
     * Both parameters are ignored; the fragment gets an empty argument bundle.
     */
    public static ProductListFragment newInstance(String param1, String param2) {
        ProductListFragment fragment = new ProductListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ProductListFragment(){}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // A category wins over a filter when both keys are present, so at most one of mCategory
        // and mFilter is set.
        if(args != null && args.containsKey("category")){
            mCategory = args.getParcelable("category");
            Log.i("TAG_DEBUG_PL", mCategory.getName());
        } else if(args != null && args.containsKey("filter")){
            mFilter = args.getString("filter");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_list, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // A rebuilt view starts with both flags cleared; lastUUID is kept, so the next load
        // continues after the last product received.
        loading = false;
        loadedAll = false;
        // mProducts is null on first creation and reaches the adapter later through setProducts.
        mAdapter = new ProductItemAdapter(getContext(), mProducts, new ProductItemAdapter.OnProductActionListener() {
            @Override
            public void onCallClick(Product product) {
                Log.i("TAG_DEBUG_PRODUCT", "CALLING TO: "+product.getMember().getTelephone());
                Intent intent = new Intent(Intent.ACTION_DIAL);
                Uri uri = Uri.parse("tel:"+product.getMember().getTelephone());
                intent.setData(uri);
                startActivity(intent);
            }

            @Override
            public void onViewClick(Product product) {
                ProductDetailFragment fragment = new ProductDetailFragment();
                Bundle args = new Bundle();
                args.putParcelable("product", product);
                fragment.setArguments(args);
                ((PortalActivity)getActivity()).nextFragment(fragment, TAG);
            }

            @Override
            public void onLike(final Product product) {
                Member.likeProduct(getContext(), product.getUuid(), new Member.OnProductLikeResultListener() {
                    @Override
                    public void onResponse(int productFollowId) {
                        showLoading(false);
                        // The product object is updated in place; set writes it back at its own
                        // index, and setProducts refreshes the adapter.
                        product.setProduct_follow_id(String.valueOf(productFollowId));
                        mProducts.set(mProducts.indexOf(product), product);
                        mAdapter.setProducts(mProducts);
                    }

                    @Override
                    public void onError(ServiceError error) {
                        showLoading(false);
                        showError(error);
                    }
                });
            }

            @Override
            public void onDislike(Product product) {
                Member.dislikeProduct(getContext(), product.getUuid(), new Member.OnProductDislikeResultListener() {
                    @Override
                    public void onResponse(boolean result) {
                        showLoading(false);
                        product.setProduct_follow_id(null);
                        mProducts.set(mProducts.indexOf(product), product);
                        mAdapter.setProducts(mProducts);
                    }

                    @Override
                    public void onError(ServiceError error) {
                        showLoading(false);
                        showError(error);
                    }
                });
            }
        });
        mAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);


        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can bring a new last item into view, so upward ones are
                // ignored.
                if (dy > 0) {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    if (!loading && !loadedAll) {
                        // Loads when the last item is on screen: with 5 rows visible starting at
                        // position 15 of 20, 5 + 15 >= 20 triggers refresh.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount)  {
                            refresh();
                            Log.i("TAG_DEBUG_LIST", "Last Item Wow !");
                            loading = true;
                        }
                    }
                }
            }
        });


        mImgBack = (ImageView) view.findViewById(R.id.imgBack);
        mLblHeader = (TextView) view.findViewById(R.id.lblHeader);

        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PortalActivity)getActivity()).backFragmentStack();
            }
        });

        // The header shows the category name, else the search text, else a fixed default title.
        if(mCategory != null){
            mLblHeader.setText(mCategory.getName());
        } else if(!TextUtils.isEmpty(mFilter)){
            mLblHeader.setText(mFilter);
        } else {
            mLblHeader.setText("รายการสินค้า");
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An empty list triggers the first page; otherwise the kept list goes to the new adapter.
        if(mProducts == null || mProducts.size() == 0){
            refresh();
        } else {
            mAdapter.setProducts(mProducts);
        }

    }

    /**
     * Loads the page after lastUUID and appends it; mProducts is never cleared here.
     */
    @Override
    protected void refresh() {
        loading = true;

        showLoading(true);
        // With no category an empty string is sent as the category uuid; mFilter may be null.
        Product.getList(getContext(), mCategory != null ? mCategory.getUuid() : "", mFilter, lastUUID, new Product.OnGetProductsListener() {
            @Override
            public void onResponse(List<Product> products) {
                showLoading(false);
                loading = false;

                if(products != null && products.size() > 0){
                    // The cursor takes the uuid of this page's last product; an empty or null page
                    // leaves it as it was and ends paging.
                    lastUUID = products.get(products.size()-1).getUuid();
                } else {
                    loadedAll = true;
                }

                if(mProducts == null){
                    mProducts = new ArrayList<>();
                }

                // A null page only ends paging; addAll would throw on it.
                if(products != null){
                    mProducts.addAll(products);
                }
                // The adapter shows the kept list itself, which a rebuilt view already hands it.
                mAdapter.setProducts(mProducts);

            }

            @Override
            public void onError(ServiceError error) {
                showLoading(false);
                // Clearing loading lets the scroll listener ask again later; mProducts and
                // lastUUID are left as they were.
                loading = false;
                retryLoading(error);
            }
        });
    }
}
