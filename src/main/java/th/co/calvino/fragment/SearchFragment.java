/*
 * Runs a search screen with a text search box and four filter entries: the product entry opens
 * another screen, while the category, shop type and location entries switch which of three panels
 * is visible. The category panel lists the main categories and shows the selected one's
 * subcategories in a grid. The shop type panel shows a two-column grid of shop types. The location
 * panel reads the device's last known location, fetches nearby shops, and draws them as markers on
 * a map that is delivered asynchronously. Markers appear only once both the map and the shop list
 * exist, so showShopMarkers is called from each arrival path and again when the view is rebuilt.
 * Each tap that navigates puts its value into a new fragment's argument bundle and hands that
 * fragment to PortalActivity.nextFragment.
 */
package th.co.calvino.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.labters.lottiealertdialoglibrary.ClickListener;
import com.labters.lottiealertdialoglibrary.DialogTypes;
import com.labters.lottiealertdialoglibrary.LottieAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import th.co.calvino.PortalActivity;
import th.co.calvino.R;
import th.co.calvino.adapter.MainCategoryAdapter;
import th.co.calvino.adapter.ShopTypeRecyclerAdapter;
import th.co.calvino.adapter.SubCategoryAdapter;
import th.co.calvino.app.MyApplication;
import th.co.calvino.decoration.RecyclerGridSpaceItemDecoration;
import th.co.calvino.model.Category;
import th.co.calvino.model.ServiceError;
import th.co.calvino.model.Shop;
import th.co.calvino.model.ShopType;

public class SearchFragment extends AbstractFragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    private static final String TAG = SearchFragment.class.getSimpleName();


    /**
     * Values that currentTab can hold; the category, shop type and location handlers each write
     * one, and onCreateView maps it back to panel visibility.
     */
    private static final String TAB_PRODUCT = "product";
    private static final String TAB_CATEGORY = "category";
    private static final String TAB_SHOP_TYPE = "shop_type";
    private static final String TAB_LOCATION = "location";

    private ImageView mBtnFilter;
    private EditText mTxtFilter;

    private View mViewFilterProduct;
    private View mViewFilterCategory;
    private View mViewFilterShopType;
    private View mViewFilterLocation;

    /**
     * The three content panels; every tab handler and the restore block in onCreateView leave
     * exactly one of them VISIBLE and the other two GONE.
     */
    private View mViewLocation;
    private View mViewShopType;
    private View mViewCategory;

    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Set only when a last-location request succeeds with a non-null value; getShopNearby reads
     * it, and showShopMarkers uses it for the first camera position.
     */
    private Location mCurrentLocation;
    /**
     * Stays null until the first nearby response arrives, and is replaced on each later response.
     */
    private List<Shop> mShops;
    /**
     * Null until onMapReady runs; showShopMarkers returns early while it is null.
     */
    private GoogleMap mMap;
    /**
     * Last camera target. Once it is set, showShopMarkers re-centers on it instead of the device
     * location, so a user's pan is kept when markers are redrawn.
     */
    private LatLng mCurrentCameraMoveLatLng;

    private RecyclerView mRecyclerView;
    private ShopTypeRecyclerAdapter mShopTypeAdapter;

    private ListView mListViewMainCategory;
    private GridView mGridViewSubCategory;
    private MainCategoryAdapter mMainCategoryAdapter;
    private SubCategoryAdapter mSubCategoryAdapter;

    /**
     * Instance fields outlive the view, so the chosen main category and its subcategories survive
     * a view rebuild after back navigation.
     */
    private Category mSelectedMainCategory;
    private List<Category> mSubCategories;
    /**
     * Lookup from shop type id to ShopType, rebuilt in each onCreateView; the info window uses it
     * to show a type name.
     */
    private Map<Integer, ShopType> mMapShopTypeIDWithObject;

    /**
     * Key under which currentTab is written to and read from the saved-state bundle.
     */
    private static final String CURRENT_TAB = "current_tab";
    /**
     * The category panel is the starting tab when no saved state exists.
     */
    private String currentTab = TAB_CATEGORY;

    public SearchFragment() {
        mSelectedMainCategory = null;
    }

    /**
     * Returns a fragment with an empty argument bundle; neither parameter is stored.
     */
    public static SearchFragment newInstance(String param1, String param2) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved bundle exists only when the fragment is recreated. If the key is missing,
        // getString falls back to the current value, TAB_CATEGORY.
        if(savedInstanceState != null) {
            currentTab = savedInstanceState.getString(CURRENT_TAB, currentTab);
        }

        Log.i("TAG_DEBUG_FRAG", "CURRENT TAB IS: " + currentTab);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A new location client is made for each view.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());

        // Rebuilt from the application's shop types on every view creation; if two types share an
        // id, the later one replaces the earlier.
        mMapShopTypeIDWithObject = new HashMap<>();
        for(int i = 0; i < MyApplication.getInstance().getShopTypes().size(); i++) {
            mMapShopTypeIDWithObject.put(MyApplication.getInstance().getShopTypes().get(i).getId(),
                    MyApplication.getInstance().getShopTypes().get(i));
        }

        Log.i("TAG_DEBUG_FRAG", "ON CREATE SEARCH FRAG");

        View view = inflater.inflate(R.layout.fragment_search, container, false);

        mViewFilterProduct      = view.findViewById(R.id.viewFilterProduct);
        mViewFilterCategory     = view.findViewById(R.id.viewFilterCategory);
        mViewFilterShopType     = view.findViewById(R.id.viewFilterShopType);
        mViewFilterLocation     = view.findViewById(R.id.viewFilterLocation);

        // The map is a child fragment declared in this layout. getMapAsync later calls onMapReady
        // on this fragment.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        mListViewMainCategory   = view.findViewById(R.id.listViewMainCategory);
        mGridViewSubCategory    = view.findViewById(R.id.gridViewSubCategories);

        mBtnFilter = view.findViewById(R.id.btnFilter);
        mTxtFilter = view.findViewById(R.id.txtFilter);

        mBtnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty is true for null or zero-length text, so a query made only of
                // spaces still passes and is sent.
                if(TextUtils.isEmpty(mTxtFilter.getText())) {
                    showError(getString(R.string.please_enter_search_message));
                    return;
                }
                ProductListFragment productListFragment = new ProductListFragment();
                Bundle bundle = new Bundle();
                // The raw typed text goes to the product list under the key filter.
                bundle.putString("filter", mTxtFilter.getText().toString());
                productListFragment.setArguments(bundle);
                ((PortalActivity)getActivity()).nextFragment(productListFragment, TAG);
            }
        });

        mViewLocation = view.findViewById(R.id.viewLocation);
        mViewShopType = view.findViewById(R.id.viewShopType);
        mViewCategory = view.findViewById(R.id.viewCategory);

        mViewFilterProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PortalActivity)getActivity()).nextFragment(new ProductHomePageFragment(), TAG);
            }
        });

        // Every tap on the location entry runs the permission check again, so each tap can start a
        // new location lookup and shop fetch.
        mViewFilterLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = TAB_LOCATION;
                mViewLocation.setVisibility(View.VISIBLE);
                mViewShopType.setVisibility(View.GONE);
                mViewCategory.setVisibility(View.GONE);

                checkPermissionLocation();
            }
        });

        mViewFilterShopType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = TAB_SHOP_TYPE;
                mViewLocation.setVisibility(View.GONE);
                mViewShopType.setVisibility(View.VISIBLE);
                mViewCategory.setVisibility(View.GONE);

            }
        });

        mViewFilterCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentTab = TAB_CATEGORY;
                mViewLocation.setVisibility(View.GONE);
                mViewShopType.setVisibility(View.GONE);
                mViewCategory.setVisibility(View.VISIBLE);
            }
        });

        mRecyclerView = view.findViewById(R.id.recyclerView);
        // The grid shows the application-wide shop type list, and a tapped type is passed on as a
        // Parcelable under the key shoptype.
        mShopTypeAdapter = new ShopTypeRecyclerAdapter(getContext(), MyApplication.getInstance().getShopTypes(), new ShopTypeRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(ShopType shopType) {
                ShopByTypeFragment fragment = new ShopByTypeFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("shoptype", shopType);
                fragment.setArguments(bundle);
                ((PortalActivity)getActivity()).nextFragment(fragment, TAG);
            }
        });

        // This gives 8 units of item spacing and a grid of two columns.
        mRecyclerView.addItemDecoration(new RecyclerGridSpaceItemDecoration(8));
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mRecyclerView.setAdapter(mShopTypeAdapter);

        // The first main category is picked only while nothing is selected yet, so a rebuilt view
        // keeps the user's earlier choice instead of resetting to index 0.
        if(mSelectedMainCategory == null && MyApplication.getInstance().getCategoryList() != null) {
            mSelectedMainCategory = MyApplication.getInstance().getCategoryList().get(0);
            if(mSelectedMainCategory != null) {
                mSubCategories = mSelectedMainCategory.getSubcategories();
            }
        }
        mMainCategoryAdapter = new MainCategoryAdapter(getContext(), MyApplication.getInstance().getCategoryList());
        mMainCategoryAdapter.selectCategory(mSelectedMainCategory);
        mListViewMainCategory.setAdapter(mMainCategoryAdapter);

        // Picking a main category marks it in the list adapter and swaps the subcategory grid's
        // data. mSubCategoryAdapter is assigned below, before this listener can ever fire.
        mListViewMainCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectedMainCategory = mMainCategoryAdapter.getItem(position);
                mMainCategoryAdapter.selectCategory(mSelectedMainCategory);
                mSubCategories = mSelectedMainCategory.getSubcategories();
                mSubCategoryAdapter.setCategories(mSubCategories);
            }
        });

        mSubCategoryAdapter = new SubCategoryAdapter(getContext(), mSubCategories);
        mGridViewSubCategory.setAdapter(mSubCategoryAdapter);
        mGridViewSubCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("TAG_DEBUG_SUB", "POSITION: " + position);
                // Positions at or past the end of the list return without navigating; for example,
                // with four subcategories, position 4 does nothing.
                if (position >= mSubCategories.size()) return;
                Log.i("TAG_DEBUG_SUB", "SUB CATEGORY WAS CLICKED");
                ProductListFragment fragment = new ProductListFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("category", mSubCategories.get(position));
                fragment.setArguments(bundle);
                ((PortalActivity)getActivity()).nextFragment(fragment, TAG);
            }
        });

        // currentTab lives in the fragment instance, so after returning from the back stack the
        // view rebuilt here reopens on the last tab chosen. A recreated fragment reads it back
        // from the saved state in onCreate.
        if(currentTab.equals(TAB_CATEGORY)) {
            mViewLocation.setVisibility(View.GONE);
            mViewShopType.setVisibility(View.GONE);
            mViewCategory.setVisibility(View.VISIBLE);
        } else if (currentTab.equals(TAB_LOCATION)) {
            mViewLocation.setVisibility(View.VISIBLE);
            mViewShopType.setVisibility(View.GONE);
            mViewCategory.setVisibility(View.GONE);
        } else if (currentTab.equals(TAB_SHOP_TYPE)) {
            mViewLocation.setVisibility(View.GONE);
            mViewShopType.setVisibility(View.VISIBLE);
            mViewCategory.setVisibility(View.GONE);
        }

        // If mMap already holds a map from an earlier view, markers are drawn now; otherwise
        // onMapReady draws them once the map is delivered.
        if(mMap != null) {
            showShopMarkers();
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the chosen tab so onCreate can restore it after recreation.
        outState.putString(CURRENT_TAB, currentTab);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // Only logs what was saved; the tab itself is restored in onCreate.
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState != null) {
            Log.i("TAG_DEBUG_FRAG", "CURRENT TAB IS: " + savedInstanceState.getString(CURRENT_TAB));
        } else {
            Log.i("TAG_DEBUG_FRAG", "NOT FOUND CURRENT TAB => SET DEFAULT IS shop_type");
        }
    }

    public void checkPermissionLocation() {
        // A request is made only when neither coarse nor fine location is granted; either one
        // alone lets the fetch go ahead. The request goes through the host activity under this
        // request code, so the result arrives at the activity.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted and must be requested.
            ActivityCompat.requestPermissions((Activity) getContext(),
                    new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                    PortalActivity.REQUEST_PERMISSION_LOCATION_FROM_SEARCH_LOCATION);
        } else {
            // The success listener is tied to the activity, so it is removed when the activity
            // stops.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                mCurrentLocation = location;
                                getShopNearby();
                            } else {
                                showError(getString(R.string.cannot_get_current_location));
                            }
                        }
                    });
        }
    }

    private void getShopNearby() {
        // Coordinates are sent as decimal strings made with String.valueOf.
        Shop.nearby(getContext(), String.valueOf(mCurrentLocation.getLatitude()), String.valueOf(mCurrentLocation.getLongitude()), new Shop.OnGetShopsListener() {
            @Override
            public void onResponse(List<Shop> shops) {
                // A new response replaces the previous shop list and redraws all markers.
                mShops = shops;
                showShopMarkers();
            }

            @Override
            public void onError(ServiceError serviceError) {
                // A null context means the fragment was detached before the error arrived, so no
                // dialog is built.
                if (getContext() == null) {
                    return;
                }
                new LottieAlertDialog.Builder(getContext(), DialogTypes.TYPE_WARNING, null)
                        .setTitle(getString(R.string.cannot_load))
                        .setDescription(serviceError.getMessage() + "\n" + getString(R.string.retry_or_not))
                        .setPositiveText(getString(R.string.yes))
                        .setNegativeText(getString(R.string.no))
                        .setPositiveTextColor(Color.parseColor("#ffffff"))
                        .setNegativeTextColor(Color.parseColor("#ffffff"))
                        .setPositiveListener(new ClickListener() {
                            @Override
                            public void onClick(LottieAlertDialog lottieAlertDialog) {
                                // Retry asks again using the same stored location, then closes the
                                // dialog.
                                getShopNearby();
                                lottieAlertDialog.dismiss();
                            }
                        })
                        .setNegativeListener(new ClickListener() {
                            @Override
                            public void onClick(LottieAlertDialog lottieAlertDialog) {
                                lottieAlertDialog.dismiss();
                            }
                        })
                        .build()
                        .show();
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Info window taps go to onInfoWindowClick on this fragment.
        mMap.setOnInfoWindowClickListener(this);

        CustomInfoWindowAdapter customInfoWindowAdapter = new CustomInfoWindowAdapter();
        mMap.setInfoWindowAdapter(customInfoWindowAdapter);

        mMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                // Records the camera target on every camera move, and showShopMarkers re-centers
                // on it.
                mCurrentCameraMoveLatLng = mMap.getCameraPosition().target;
            }
        });

        // Draws shops that arrived before the map was ready; with no shops yet, it only moves the
        // camera if a location is known.
        showShopMarkers();
    }

    /**
     * Safe to call before the map is ready, since it returns early. Each call clears the map's
     * older markers and adds a marker for every shop. Latitude
     * and longitude come as strings and a value that cannot be parsed throws
     * NumberFormatException.
     */
    private void showShopMarkers() {
        if(mMap == null) return;
        mMap.clear();
        if(mShops != null) {
            for (int i = 0; i < mShops.size(); i++) {
                LatLng latLng = new LatLng(Double.parseDouble(mShops.get(i).getLatitude()), Double.parseDouble(mShops.get(i).getLongitude()));
                // The marker title is the shop name, shown by the custom info window.
                Marker m = mMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.custom_marker))
                        .title(mShops.get(i).getName()));
                // The Shop is stored on the marker so the info window and the click handler can
                // read it back.
                m.setTag(mShops.get(i));
            }
        }
        // The first draw centers on the device location at zoom 13 and stores that point; later
        // draws re-center on the last camera target, also at zoom 13. So if the user panned to
        // another area, a refresh returns there but resets the zoom to 13.
        if(mCurrentCameraMoveLatLng == null) {
            if(mCurrentLocation != null) {
                mCurrentCameraMoveLatLng = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mCurrentCameraMoveLatLng, 13);
                mMap.moveCamera(cameraUpdate);
            }
        } else {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mCurrentCameraMoveLatLng, 13);
            mMap.moveCamera(cameraUpdate);

        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The tag is the Shop set in showShopMarkers and is sent on to the shop info screen under
        // the key shop.
        Shop shop = (Shop) marker.getTag();
        Bundle bundle = new Bundle();
        bundle.putParcelable("shop", shop);
        ShopInfoFragment shopInfoFragment = new ShopInfoFragment();
        shopInfoFragment.setArguments(bundle);
        ((PortalActivity)getActivity()).nextFragment(shopInfoFragment, TAG);
    }

    /**
     * getInfoWindow returning null makes the map keep its default window frame and fill it with
     * the view from getInfoContents.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // With a null root, the attachToRoot flag has no effect and the inflated layout itself
            // is returned.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.info_windows_map, null, true);

            TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
            TextView lblSubtitle = (TextView) view.findViewById(R.id.lblSubtitle);

            Shop shop = (Shop) marker.getTag();
            lblTitle.setText(shop.getName());

            // The subtitle shows "type: name" only when the shop's type id is in the lookup;
            // otherwise it is hidden.
            if (mMapShopTypeIDWithObject.containsKey(shop.getShopType())) {
                lblSubtitle.setText(getString(R.string.type) + ": " + mMapShopTypeIDWithObject.get(shop.getShopType()).getName());
                lblSubtitle.setVisibility(View.VISIBLE);
            } else {
                lblSubtitle.setVisibility(View.GONE);
            }

            return view;
        }
    }
}
