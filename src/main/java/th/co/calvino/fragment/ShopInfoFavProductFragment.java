/*
 * Shows the member's liked products as a paged list. onResume starts a load whenever the list is
 * empty and no request is pending. refresh fetches the page after lastUUID, adds it to mProducts
 * and notifies the adapter, and scrolling to the end repeats this until an empty page sets
 * loadedAll. The adapter is given mProducts itself, so a product removed after a confirmed dislike
 * also disappears from the screen once notified. A failed load offers a retry dialog.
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
import th.co.calvino.adapter.FavoriteProductAdapter;
import th.co.calvino.model.Member;
import th.co.calvino.model.Product;
import th.co.calvino.model.ServiceError;

public class ShopInfoFavProductFragment extends AbstractFragment {
    private static final String TAG = "ShopInfoFavProductFragment";
    private RecyclerView mRecyclerView;
    private ImageView mImgBack;
    private TextView mLblHeader;
    private LinearLayoutManager mLayoutManager;
    private FavoriteProductAdapter mAdapter;
    private boolean loading = false,loadedAll = false;
    /**
     * Cursor taken from the page uuid of the last product received, not from its product uuid;
     * null asks for the first page.
     */
    private String lastUUID = null;
    /**
     * The same list object is handed to the adapter, so changes here appear after
     * notifyDataSetChanged.
     */
    private List<Product> mProducts = new ArrayList<>();

    public static ShopInfoFavProductFragment newInstance(String param1, String param2) {
        ShopInfoFavProductFragment fragment = new ShopInfoFavProductFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void refresh(){
        Log.i("TAG_DEBUG_FAV_PROD", "REFRESH");
        // Set before the request, so onResume and the scroll listener skip while a page is
        // pending.
        loading = true;
        Product.findLikeByMe(getContext(), lastUUID, new Product.OnGetProductsListener() {
            @Override
            public void onResponse(List<Product> productList) {
                if(productList.size() > 0) {
                    if(mProducts == null){
                        mProducts = new ArrayList<Product>();
                    }
                    mProducts.addAll(productList);
                    // For example, a page whose last product has page uuid P makes the next
                    // request pass P.
                    lastUUID = productList.get(productList.size()-1).getPage_uuid();
                    mAdapter.notifyDataSetChanged();
                }else{
                    // An empty page ends paging and clears the cursor.
                    loadedAll = true;
                    lastUUID = null;
                }
                // Cleared on both branches, so the next scroll or resume can load again.
                loading = false;
            }

            @Override
            public void onError(ServiceError serviceError) {
                // Cleared on error so a later resume or scroll can try again; the dialog's Yes
                // button also calls refresh directly.
                loading = false;
                // The fragment may no longer be attached when the error arrives, and then no
                // dialog is shown.
                if (getContext() == null) {
                    return;
                }
                LottieAlertDialog alertDialog = new LottieAlertDialog.Builder(getContext(), DialogTypes.TYPE_WARNING, null)
                        .setTitle(getString(R.string.cannot_load))
                        .setDescription(serviceError.getMessage() + "\n" + getString(R.string.retry_or_not))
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
                        .build();
                alertDialog.show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recyclerview_with_title_and_back, container, false);
        mRecyclerView = v.findViewById(R.id.recyclerView);
        mImgBack = v.findViewById(R.id.imgBack);
        mLblHeader = v.findViewById(R.id.lblHeader);

        mLblHeader.setText(R.string.favorite_product);

        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PortalActivity)getActivity()).backFragmentStack();
            }
        });

        Log.i("TAG_DEBUG_FAV_PROD", "CREATE ADAPTER WITH PROD: " + (mProducts!=null?mProducts.size(): 0));
        mAdapter = new FavoriteProductAdapter(getContext(), mProducts, new FavoriteProductAdapter.OnActionListener() {
            @Override
            public void like(Product product) {

            }

            @Override
            public void dislike(Product product) {
                // The row is removed only when the server reports success; on false it stays in
                // the list unchanged.
                Member.dislikeProduct(getContext(), product.getUuid(), new Member.OnProductDislikeResultListener() {
                    @Override
                    public void onResponse(boolean status) {
                        if(status) {
                            mProducts.remove(product);
                            mAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(ServiceError serviceError) {
                        // Dislike failures go to the base class's error display rather than the
                        // retry dialog.
                        showError(serviceError);
                    }
                });
            }

            @Override
            public void viewProduct(Product product) {
                Bundle b = new Bundle();
                b.putParcelable("product", product);
                ProductDetailFragment f = new ProductDetailFragment();
                f.setArguments(b);
                ((PortalActivity)getActivity()).nextFragment(f, TAG);
            }
        });
        // Delays restoring the saved scroll position until the adapter has items.
        mAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // No scroll-triggered loading before the first page arrives; onResume handles the
                // first load.
                if(mProducts.size() <= 0){
                    return;
                }

                if(dy > 0) //check for scroll down
                {

                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    if (!loading && !loadedAll)
                    {
                        // For example, 4 visible rows starting at position 6 with 10 items in
                        // total gives 10 >= 10, so the next page is requested.
                        if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount)
                        {
                            refresh();
                            Log.i("TAG_DEBUG_LIST", "Last Item Wow !");
                            loading = true;
                        }
                    }
                }
            }
        });

        return v;
    }

    /**
     * Scratch values written by the scroll listener.
     */
    int pastVisiblesItems,visibleItemCount,totalItemCount;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Loading happens on every resume while the list is empty and no page is pending,
        // including resumes after an empty first page. Once products exist, coming back from a
        // product's details keeps the list as it was.
        if(!loading && (mProducts == null || mProducts.size()==0)){
            refresh();
        }
    }

}
