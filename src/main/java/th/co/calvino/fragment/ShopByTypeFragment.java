/*
 * Shows a paged list of the shops of one shop type, which can be narrowed to a province. onCreate
 * takes the type from the arguments and swaps in the matching cached type. onViewCreated starts
 * the first load, and scrolling to the end loads the next page, using lastUUID (the uuid of the
 * last shop received) as the cursor. Picking a province in the filter dialog clears the list,
 * cursor and loadedAll flag, then reloads. Shops pile up in mShops, which outlives the view and
 * seeds each new adapter, so returning to this screen shows the same list without refetching.
 */
package th.co.calvino.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import th.co.calvino.PortalActivity;
import th.co.calvino.R;
import th.co.calvino.adapter.ShopByTypeAdapter;
import th.co.calvino.app.MyApplication;
import th.co.calvino.model.Province;
import th.co.calvino.model.ServiceError;
import th.co.calvino.model.Shop;
import th.co.calvino.model.ShopType;

public class ShopByTypeFragment extends AbstractFragment{
    private static final String TAG = "ShopByTypeFragment";
    /**
     * Set only from the "shoptype" argument; refresh and the header label read it, so the fragment
     * relies on that argument being present.
     */
    private ShopType mShopType;
    private List<Shop> mShops;
    /**
     * Null means all provinces; the refresh callback compares it by reference to detect a changed
     * filter.
     */
    private Province mSelectedProvinceFilter = null;
    private TextView mLblHeader;
    private ImageView mImgBack,mImgFilter;
    private RecyclerView mRecyclerView;
    private ShopByTypeAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    private AlertDialog filterAlertDialog;
    private ViewGroup mContainer;
    /**
     * Paging cursor: null asks for the first page, otherwise it is the uuid of the last shop of
     * the latest non-empty page.
     */
    private String lastUUID = null;
    /**
     * loading blocks scroll-triggered requests while one is pending; loadedAll stops them once a
     * page comes back empty or null, until a new filter resets it.
     */
    private boolean loading = false,loadedAll = false;

    /**
     * Both parameters are unused and the arguments bundle is empty.
     */
    public static ShopByTypeFragment newInstance(String param1, String param2) {
        ShopByTypeFragment fragment = new ShopByTypeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if(b != null && b.containsKey("shoptype")){
            mShopType = b.getParcelable("shoptype");
            // Product screens pass a type built from id and name only; refresh() needs its uuid.
            for (ShopType shopType : MyApplication.getInstance().getShopTypes()) {
                // Ids are compared with ==; if no cached type matches, the parcelled type is kept,
                // and if several match, the last one wins.
                if (shopType.getId() == mShopType.getId()) {
                    mShopType = shopType;
                }
            }
        }
    }

    @Override
    protected void refresh(){
        // Captured when the request starts, so the response can tell whether the user picked
        // another province in the meantime.
        final Province filter = mSelectedProvinceFilter;
        Shop.find(getContext(), mShopType.getUuid(), mSelectedProvinceFilter, lastUUID, new Shop.OnGetShopsListener() {

            @Override
            public void onResponse(List<Shop> shops) {
                // A page of a filter that has since been changed is dropped.
                if(filter != mSelectedProvinceFilter){
                    return;
                }
                loading = false;
                if(shops!=null && shops.size() > 0){
                    // For example, a page whose last shop has uuid X makes the next
                    // scroll-triggered request pass X as the cursor.
                    lastUUID = shops.get(shops.size()-1).getUuid();
                }else{
                    // An empty or null page ends paging for this filter.
                    loadedAll = true;
                    lastUUID = null;
                }

                if(mShops == null){
                    mShops = new ArrayList<Shop>();
                }
                if(shops != null){
                    mShops.addAll(shops);
                }

                // The adapter was built from a copy of mShops and already holds earlier pages, so
                // it receives only the new page.
                mAdapter.addShops(shops);
            }

            @Override
            public void onError(ServiceError serviceError) {
                retryLoading(serviceError);
            }

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept as the parent used when inflating the filter dialog layout.
        mContainer = container;
        View v = inflater.inflate(R.layout.fragment_shop_by_type, container, false);

        mLblHeader = v.findViewById(R.id.lblHeader);
        mImgBack = v.findViewById(R.id.imgBack);
        mImgFilter = v.findViewById(R.id.imgFilter);
        mRecyclerView = v.findViewById(R.id.recyclerView);

        // Passes a copy so the adapter's list and mShops are separate objects; it is null when
        // nothing has been loaded yet.
        mAdapter = new ShopByTypeAdapter(getContext(), mShops == null ? null : new ArrayList<>(mShops), new ShopByTypeAdapter.OnShopSelectListener() {
            @Override
            public void onSelect(Shop shop) {
                Bundle b = new Bundle();
                b.putParcelable("shop",shop);
                ShopInfoFragment f = new ShopInfoFragment();
                f.setArguments(b);
                ((PortalActivity)getActivity()).nextFragment(f,TAG);
            }
        });
        // Makes RecyclerView wait until the adapter has items before restoring the saved scroll
        // position, so a rebuilt list does not lose its place.
        mAdapter.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                if(dy > 0) //check for scroll down
                {

                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    if (!loading && !loadedAll)
                    {
                        // For example, 5 visible rows with the first at position 15 and 20 items
                        // in total gives 20 >= 20, so the next page is requested.
                        if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount)
                        {
                            refresh();
                            Log.i("TAG_DEBUG_LIST", "Last Item Wow !");
                            // Set right after the request starts, so further scroll events do
                            // nothing until onResponse clears it.
                            loading = true;
                        }
                    }
                }
            }
        });

        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PortalActivity)getActivity()).backFragmentStack();
            }
        });

        mImgFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });

        return v;
    }

    /**
     * Scratch values written by the scroll listener on each downward scroll.
     */
    int visibleItemCount,totalItemCount,pastVisiblesItems;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        super.onViewCreated(v, savedInstanceState);
        // Loads only when nothing is held, so a recreated view reuses the shops it already has.
        if(mShops == null || mShops.size() == 0){
            refresh();
        }
        _updateHeaderLabel();
    }

    private void _updateHeaderLabel(){
        // Without a filter the header reads the type label, then the type name; with one it reads
        // the type name, then the province name in Thai or English according to the app language.
        if( mSelectedProvinceFilter == null ) {
            mLblHeader.setText(getString(R.string.type) + " : " + mShopType.getName());
        }else{
            if( MyApplication.getInstance().getLang().equals("th") ) {
                mLblHeader.setText(mShopType.getName() + " (" + mSelectedProvinceFilter.getName_th() + ")");
            }else{
                mLblHeader.setText(mShopType.getName() + " (" + mSelectedProvinceFilter.getName_en() + ")");
            }
        }
    }

    private void showFilterDialog(){
        // The dialog, its list and its listeners are built once and reused on every later show.
        if(filterAlertDialog == null){
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_shop_type_filter, mContainer, false);
            ListView mListView = dialogView.findViewById(R.id.listView);
            ImageView mImgClose = dialogView.findViewById(R.id.imgClose);
            mImgClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    filterAlertDialog.dismiss();
                }
            });
            ProvinceAdapter adapter = new ProvinceAdapter(MyApplication.getInstance().getProvinces());
            mListView.setAdapter(adapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    filterAlertDialog.dismiss();
                    // Position 0 is the "all" row and yields null, which removes the filter.
                    mSelectedProvinceFilter = adapter.getItem(i);
                    _updateHeaderLabel();
                    // Both the adapter and mShops are emptied, so pages of the new filter are not
                    // appended to results of the old one.
                    mAdapter.clearShop();
                    mShops = new ArrayList<Shop>();
                    // a new filter starts paging from the beginning
                    lastUUID = null;
                    loadedAll = false;
                    refresh();
                }
            });

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            dialogBuilder.setView(dialogView);
            filterAlertDialog = dialogBuilder.create();
        }
        filterAlertDialog.show();
    }

    /**
     * Lists the provinces behind one extra first row for "all": row 0 maps to null and row i maps
     * to province i-1.
     */
    private class ProvinceAdapter extends BaseAdapter {

        private List<Province> mProvinces;
        public ProvinceAdapter(List<Province> provinces){
            mProvinces = provinces;
        }

        @Override
        public int getCount() {
            if(mProvinces == null){
                return 0;
            }else{
                // For example, 77 provinces give 78 rows.
                return mProvinces.size()+1;
            }
        }

        @Override
        public Province getItem(int i) {
            if(i==0){
                return null;
            }else{
                return mProvinces.get(i-1);
            }
        }

        @Override
        public long getItemId(int i) {
            // Row ids are not used, so every row reports 0.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder mViewHolder;
            // A new row gets a fresh holder; a recycled row reuses the holder in its tag.
            if(view == null){
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.row_province_item, viewGroup, false);

                mViewHolder = new ViewHolder();
                mViewHolder.lbl = view.findViewById(R.id.lbl);

            }else{
                mViewHolder = (ViewHolder)view.getTag();
            }
            view.setTag(mViewHolder);

            Province pv = getItem(i);
            if( pv == null ){
                mViewHolder.lbl.setText(R.string.all);
            }else{
                if( MyApplication.getInstance().getLang().equals("th") ){
                    mViewHolder.lbl.setText(pv.getName_th());
                }else{
                    mViewHolder.lbl.setText(pv.getName_en());
                }
            }

            return view;
        }

        public class ViewHolder{
            public TextView lbl;
        }
    }
}
