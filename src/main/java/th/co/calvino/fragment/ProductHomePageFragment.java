/*
 * Builds the product home screen: a search box, a two-column grid of recommended products, a
 * two-column grid of categories, and a "maybe like" product list that grows as the outer
 * NestedScrollView reaches its bottom. getRecommendation fills the two grids from one
 * Personalize.recommend call, and the type it is given decides which grid takes the new data.
 * getProductMaybeLike pages the list using lastUUID as a cursor, while loading and loadedAll keep
 * requests from overlapping or going past the last page. The list fields outlive the view, so
 * onViewCreated fetches only what is still empty. Taps on search, a category or a product push a
 * new fragment through PortalActivity.
 */
package th.co.calvino.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.labters.lottiealertdialoglibrary.ClickListener;
import com.labters.lottiealertdialoglibrary.DialogTypes;
import com.labters.lottiealertdialoglibrary.LottieAlertDialog;

import java.util.ArrayList;
import java.util.List;

import th.co.calvino.PortalActivity;
import th.co.calvino.R;
import th.co.calvino.adapter.CategoryRecyclerAdapter;
import th.co.calvino.adapter.ProductItemAdapter;
import th.co.calvino.adapter.ProductRecommendAdapter;
import th.co.calvino.decoration.RecyclerGridSpaceItemDecoration;
import th.co.calvino.model.Category;
import th.co.calvino.model.Member;
import th.co.calvino.model.Personalize;
import th.co.calvino.model.Product;
import th.co.calvino.model.ServiceError;

/**
 * Extends AbstractFragment, whose showLoading, showError and retryLoading this class calls and
 * whose refresh it overrides.
 */
public class ProductHomePageFragment extends AbstractFragment {
    private static final String TAG = ProductHomePageFragment.class.getSimpleName();
    private ImageView mImgBack;
    /**
     * Kept across view rebuilds; it is null until the first non-empty page arrives, then grows
     * page by page in getProductMaybeLike.
     */
    private List<Product> mProducts;
    /**
     * Both recommendation lists are replaced wholesale by getRecommendation and are passed to the
     * grid adapters when those are built, so a rebuilt view shows them again without a fetch.
     */
    private List<Category> mCategories;
    private List<Product> mRecommendProducts;
    private NestedScrollView mNestedScrollView;
    private CategoryRecyclerAdapter mCategoryAdapter;
    private ProductItemAdapter mProductItemAdapter;
    private ProductRecommendAdapter mProductRecommendAdapter;

    private ImageView mBtnFilter;
    private EditText mTxtFilter;
    private TextView mBtnChangeProductRecommend;
    private TextView mBtnChangeCategoryRecommend;

    private RecyclerView mRecyclerRecommendView;
    private RecyclerView mRecyclerCategoryView;

    private RecyclerView mRecyclerProductView;
    private LinearLayoutManager mProductYouMayLikeLayoutManager;

    /**
     * These values are both the argument to getRecommendation and the rule for which grid its
     * result updates; ALL updates both grids.
     */
    public static final String TYPE_RECOMMEND_PRODUCT = "product";
    public static final String TYPE_RECOMMEND_CATEGORY = "category";
    public static final String TYPE_RECOMMEND_ALL = "all";

    /**
     * Remembers the last type asked for, so refresh repeats the same kind of reload.
     */
    private String mCurrentRecommendType = TYPE_RECOMMEND_ALL;

    /**
     * True while a maybe-like page request is in flight; the scroll listener asks for nothing
     * while it is set.
     */
    private boolean loading = false;
    /**
     * Set once the service returns an empty page; after that the scroll listener asks for no more
     * pages.
     */
    private boolean loadedAll = false;
    int visibleItemCount, totalItemCount, pastVisiblesItems;

    /**
     * Uuid of the last product held in mProducts, sent as the paging cursor; null asks for the
     * first page.
     */
    private String lastUUID = null;

    /**
     * Both parameters are ignored; the fragment gets an empty argument bundle.
     */
    public static ProductHomePageFragment newInstance(String param1, String param2) {
        ProductHomePageFragment fragment = new ProductHomePageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public ProductHomePageFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_product_home_page, container, false);

        mNestedScrollView = view.findViewById(R.id.nestedScrollView);

        mBtnChangeProductRecommend = view.findViewById(R.id.btnChangeProductReccommend);
        mBtnChangeCategoryRecommend = view.findViewById(R.id.btnChangeCategoryRecommend);
        mBtnFilter = view.findViewById(R.id.btnFilter);
        mTxtFilter = view.findViewById(R.id.txtFilter);

        mRecyclerRecommendView = view.findViewById(R.id.recyclerRecommendView);
        mRecyclerCategoryView = view.findViewById(R.id.recyclerCategoryView);

        mRecyclerProductView = view.findViewById(R.id.recyclerProductView);

        // Fixed size lets each RecyclerView skip re-measuring itself when its adapter contents
        // change.
        mRecyclerCategoryView.setHasFixedSize(true);
        mRecyclerRecommendView.setHasFixedSize(true);
        mRecyclerProductView.setHasFixedSize(true);

        // Spacing values passed to the decoration: 16 for recommended products, 8 for categories.
        mRecyclerRecommendView.addItemDecoration(new RecyclerGridSpaceItemDecoration(16));
        mRecyclerCategoryView.addItemDecoration(new RecyclerGridSpaceItemDecoration(8));

        mBtnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty search box only shows a message; otherwise the text goes to
                // ProductListFragment under the "filter" key, which that fragment reads in
                // onCreate.
                if(TextUtils.isEmpty(mTxtFilter.getText())){
                    showError(getString(R.string.please_enter_search_message));
                } else {
                    ProductListFragment fragment = new ProductListFragment();
                    Bundle args = new Bundle();
                    args.putString("filter", mTxtFilter.getText().toString());
                    fragment.setArguments(args);
                    ((PortalActivity)getActivity()).nextFragment(fragment, TAG);
                }
            }
        });

        // Event
        mBtnChangeProductRecommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getRecommendation(TYPE_RECOMMEND_PRODUCT);
            }
        });

        mBtnChangeCategoryRecommend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getRecommendation(TYPE_RECOMMEND_CATEGORY);
            }
        });

        // The adapter starts with mCategories, which is null on first creation and filled later
        // through setCategories; after a view rebuild it starts with the kept list. A category tap
        // opens ProductListFragment with the category under the "category" key.
        mCategoryAdapter = new CategoryRecyclerAdapter(getContext(), mCategories, new CategoryRecyclerAdapter.OnItemClickListener(){
            @Override
            public void onItemClick(Category item) {
                ProductListFragment fragment = new ProductListFragment();
                Bundle args = new Bundle();
                args.putParcelable("category", item);
                fragment.setArguments(args);
                ((PortalActivity)getActivity()).nextFragment(fragment, TAG);
            }
        });

        // PREVENT_WHEN_EMPTY holds back scroll-state restoration until the adapter has items, so a
        // restored position is not lost while data is still loading.
        mCategoryAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        mRecyclerCategoryView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mRecyclerCategoryView.setAdapter(mCategoryAdapter);

        // Unlike the grid adapters this one gets no list here; mProducts reaches it through
        // setProducts in onViewCreated or after each page.
        mProductItemAdapter = new ProductItemAdapter(getContext(), new ProductItemAdapter.OnProductActionListener() {
            @Override
            public void onCallClick(Product product) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // ACTION_DIAL opens the dialer with the product member's number filled in; the
                // user still places the call.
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
            public void onLike(Product product) {
                Member.likeProduct(getContext(), product.getUuid(), new Member.OnProductLikeResultListener() {
                    @Override
                    public void onResponse(int productFollowId) {
                        // The product must be an element of mProducts, since indexOf returns -1
                        // otherwise and get(-1) throws; its new follow id is stored as a string
                        // and the whole list is redrawn.
                        mProducts.get(mProducts.indexOf(product)).setProduct_follow_id(String.valueOf(productFollowId));
                        mProductItemAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(ServiceError error) {
                        showError(error);
                    }
                });
            }

            @Override
            public void onDislike(Product product) {
                Member.dislikeProduct(getContext(), product.getUuid(), new Member.OnProductDislikeResultListener() {
                    @Override
                    public void onResponse(boolean result) {
                        // A null follow id marks the product as no longer liked in the kept list.
                        mProducts.get(mProducts.indexOf(product)).setProduct_follow_id(null);
                        mProductItemAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(ServiceError error) {
                        showError(error);
                    }
                });
            }
        });

        mProductYouMayLikeLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerProductView.setLayoutManager(mProductYouMayLikeLayoutManager);
        mRecyclerProductView.setAdapter(mProductItemAdapter);

        // The product list sits inside this NestedScrollView, so paging watches the outer scroll
        // position rather than the RecyclerView's.
        mNestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(@NonNull NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                if (scrollY > oldScrollY) {
                    Log.i(TAG, "Scroll DOWN");
                }
                if (scrollY < oldScrollY) {
                    Log.i(TAG, "Scroll UP");
                }

                if (scrollY == 0) {
                    Log.i(TAG, "TOP SCROLL");
                }

                Log.i("TAG_DEBUG_NESTED", "SCROLL Y: "+scrollY+", VIEW MEASURED HEIGHT: "+v.getMeasuredHeight()+", CHILD MEATURE HEIGHT: "+v.getChildAt(0).getMeasuredHeight());

                // The bottom is reached when scrollY equals the content height minus the viewport
                // height; with a 1000-pixel viewport over 3000 pixels of content, the next page is
                // asked for at scrollY 2000.
                if (scrollY ==  Math.abs(v.getMeasuredHeight()-v.getChildAt(0).getMeasuredHeight())) {

                    // The flags stop a second request while one is pending and any request after
                    // the last page.
                    if(!loading && !loadedAll){
                        getProductMaybeLike();
                        Log.i("TAG_DEBUG_PAGING", "Last Item Wow !");
                        loading = true;
                    }
                }
            }
        });

        mProductItemAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        // A recommended product tap opens ProductDetailFragment with the product under the
        // "product" key, as taps in the maybe-like list do.
        mProductRecommendAdapter = new ProductRecommendAdapter(getContext(), mRecommendProducts, new ProductRecommendAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(Product item) {
                ProductDetailFragment fragment = new ProductDetailFragment();
                Bundle args = new Bundle();
                args.putParcelable("product", item);
                fragment.setArguments(args);
                ((PortalActivity)getActivity()).nextFragment(fragment, TAG);
            }
        });
        mRecyclerRecommendView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mRecyclerRecommendView.setAdapter(mProductRecommendAdapter);
        mProductRecommendAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);

        mImgBack = (ImageView) view.findViewById(R.id.imgBack);
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PortalActivity)getActivity()).backFragmentStack();
            }
        });

        return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Either list empty triggers a reload of both halves.
        if(mCategories == null || mCategories.size() == 0 || mRecommendProducts == null || mRecommendProducts.size() == 0){
            getRecommendation(TYPE_RECOMMEND_ALL);
        }

        // An empty list triggers the first page; a kept list is handed back to the new adapter,
        // and paging continues from lastUUID.
        if(mProducts == null || mProducts.size() == 0){
            getProductMaybeLike();
        } else {
            mProductItemAdapter.setProducts(mProducts);
        }

    }

    @Override
    protected void refresh() {
        // Repeats the last recommendation type; the maybe-like list is not reloaded here.
        getRecommendation(mCurrentRecommendType);
    }


    /**
     * Asks for the page after lastUUID and appends it to mProducts. loading is set before the call
     * and cleared in both callbacks, so the scroll listener cannot start a second request
     * meanwhile.
     */
    private void getProductMaybeLike(){
        loading = true;
        Personalize.productMaybeLike(getContext(), lastUUID, new Personalize.OnProductListListener() {
            @Override
            public void onResult(List<Product> products) {
                // A non-empty page moves the cursor to its last product; holding 20 products and
                // receiving 10 more makes the 30th product's uuid the next cursor.
                if(products.size() > 0){

                    if(mProducts == null){
                        mProducts = new ArrayList<>();
                    }
                    mProducts.addAll(products);
                    lastUUID = mProducts.get(mProducts.size()-1).getUuid();
                    mProductItemAdapter.setProducts(mProducts);

                } else {
                    // An empty page ends paging; lastUUID goes back to null, but loadedAll keeps
                    // the scroll listener from asking again.
                    loadedAll = true;
                    lastUUID = null;
                }
                loading = false;
            }

            @Override
            public void onError(ServiceError error) {
                loading = false;
                // The fragment may have been detached by the time the call fails; without a
                // context the dialog cannot be built, so the error is dropped.
                if (getContext() == null) {
                    return;
                }

                new LottieAlertDialog.Builder(getContext(), DialogTypes.TYPE_WARNING, null)
                        .setTitle(getString(R.string.cannot_load))
                        .setDescription(error.getMessage() +"\n"+ getString(R.string.retry_or_not))
                        .setPositiveText(getString(R.string.yes))
                        .setNegativeText(getString(R.string.no))
                        .setPositiveTextColor(Color.parseColor("#ffffff"))
                        .setNegativeTextColor(Color.parseColor("#ffffff"))
                        .setPositiveListener(new ClickListener() {
                            @Override
                            public void onClick(@NonNull LottieAlertDialog lottieAlertDialog) {
                                // Retry repeats the same request, since a failure leaves lastUUID
                                // unchanged.
                                getProductMaybeLike();
                                lottieAlertDialog.dismiss();
                            }
                        })
                        .setNegativeListener(new ClickListener() {
                            @Override
                            public void onClick(@NonNull LottieAlertDialog lottieAlertDialog) {
                                lottieAlertDialog.dismiss();
                            }
                        })
                        .build()
                        .show();

            }
        });
    }

    /**
     * Shows the loading indicator and fetches recommendations; the service call takes no type, so
     * every type gets both lists back and whichType only decides which grid is replaced.
     */
    private void getRecommendation(String type){
        showLoading(true);
        mCurrentRecommendType = type;

        // Captured for the callback, so a later call that changes mCurrentRecommendType does not
        // change how this result is applied.
        final String whichType = type;
        Personalize.recommend(getContext(), new Personalize.OnRecommendListener() {
            @Override
            public void onResult(List<Product> recommendProducts, List<Category> categories) {
                showLoading(false);
                if(whichType.equals(TYPE_RECOMMEND_ALL)){
                    mRecommendProducts = recommendProducts;
                    mCategories = categories;
                    mProductRecommendAdapter.setProducts(mRecommendProducts);
                    mCategoryAdapter.setCategories(mCategories);
                } else if(whichType.equals(TYPE_RECOMMEND_PRODUCT)){
                    mRecommendProducts = recommendProducts;
                    mProductRecommendAdapter.setProducts(mRecommendProducts);
                } else if(whichType.equals(TYPE_RECOMMEND_CATEGORY)){
                    mCategories = categories;
                    mCategoryAdapter.setCategories(mCategories);
                }
            }

            @Override
            public void onError(ServiceError error) {
                // No grid is changed on error; the error is passed to retryLoading.
                retryLoading(error);
            }
        });
    }
}
