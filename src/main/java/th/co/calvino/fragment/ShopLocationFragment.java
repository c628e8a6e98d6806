/*
 * Lets the shop owner set the shop's position by placing a draggable marker on a Google map and
 * saving it. onCreateView prepares the Places SDK, the location client and the buttons, then asks
 * for the map asynchronously. Every onResume runs checkPermissionLocation, which either requests
 * location permission or reads the last known device location. It then places one marker at the
 * stored shop position, the device position or a fixed fallback, in that order of preference.
 * Confirm sends the marker's position through Member.updateShopLocation. It copies the returned
 * coordinates into the app-wide shop, then leaves the screen after a success dialog.
 */
package th.co.calvino.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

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
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.labters.lottiealertdialoglibrary.ClickListener;
import com.labters.lottiealertdialoglibrary.DialogTypes;
import com.labters.lottiealertdialoglibrary.LottieAlertDialog;

import java.util.Arrays;
import java.util.List;

import th.co.calvino.PortalActivity;
import th.co.calvino.R;
import th.co.calvino.app.MyApplication;
import th.co.calvino.model.Member;
import th.co.calvino.model.ServiceError;
import th.co.calvino.model.Shop;

public class ShopLocationFragment extends AbstractFragment implements OnMapReadyCallback {

    private static final String TAG = ShopLocationFragment.class.getSimpleName();
    private ImageView mImgBack;
    private ImageView mImgSearch;
    private ImageView mBtnConfirm;

    /**
     * Holds the last device location received; it is only used to compute the marker's starting
     * position.
     */
    private Location mCurrentLocation;
    /**
     * The single shop marker on the current map; null means none has been placed yet, which is
     * also the signal that confirm has nothing to send.
     */
    private Marker mMarker;

    /**
     * Request code for the Places autocomplete activity started from the search icon.
     */
    private static int AUTOCOMPLETE_REQUEST_CODE = 1;
    private FusedLocationProviderClient fusedLocationClient;
    private GoogleMap mMap;
    // Set the fields to specify which types of place data to
    // return after the user has made a selection.
    List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME);

    public ShopLocationFragment() {
        // Required empty public constructor
    }

    public static ShopLocationFragment newInstance(String param1, String param2) {
        ShopLocationFragment fragment = new ShopLocationFragment();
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

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());

        // The Places SDK is initialised once per process with the map key from resources; later
        // visits skip it.
        if (!Places.isInitialized()) {
            Log.i("TAG_DEBUG", "INITIAL PLACES");
            Places.initialize(getContext(), getString(R.string.google_map_api_key));
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_shop_location, container, false);
        mImgBack = (ImageView) view.findViewById(R.id.imgBack);
        mImgSearch = (ImageView) view.findViewById(R.id.imgSearch);
        mBtnConfirm = (ImageView) view.findViewById(R.id.btnConfirm);

        // The search icon starts hidden, so the autocomplete handler below only fires if the icon
        // is made visible.
        mImgSearch.setVisibility(View.GONE);

        mImgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Autocomplete.IntentBuilder(
                        AutocompleteActivityMode.FULLSCREEN, fields).build(getContext());
                startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
            }
        });

        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirm needs a placed marker; before the map is ready or before the location
                // callback runs, an error is shown instead.
                if(mMarker == null){
                    showError(getString(R.string.please_specific_location));
                    return;
                }

                // The loading indicator is cleared in both the success and error callbacks.
                showLoading(true);
                Member.updateShopLocation(getContext(), mMarker.getPosition().latitude, mMarker.getPosition().longitude, new Shop.OnGetShopInfoListener() {
                    @Override
                    public void onResponse(Shop shop) {
                        showLoading(false);
                        // Writing the server's returned coordinates back into the app-wide shop
                        // makes the next marker placement start from the saved spot.
                        MyApplication.getInstance().getShop().setLatitude(shop.getLatitude());
                        MyApplication.getInstance().getShop().setLongitude(shop.getLongitude());

                        new LottieAlertDialog.Builder(getContext(), DialogTypes.TYPE_SUCCESS, null)
                                .setTitle(getString(R.string.success))
                                .setDescription(getString(R.string.updated_shop_location))
                                .setPositiveText(getString(R.string.ok))
                                .setPositiveTextColor(Color.parseColor("#ffffff"))
                                .setPositiveListener(new ClickListener() {
                                    @Override
                                    public void onClick(LottieAlertDialog dialog) {
                                        dialog.dismiss();
                                        ((PortalActivity) getActivity()).backFragmentStack();
                                    }
                                }).build().show();
                    }

                    @Override
                    public void onError(ServiceError e) {
                        showLoading(false);
                        showError(e);
                    }
                });
            }
        });

        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PortalActivity) getActivity()).backFragmentStack();
            }
        });

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady sets mMap asynchronously; the location callback in checkPermissionLocation
        // places no marker until it is set.
        mapFragment.getMapAsync(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so returning from the permission dialog or another screen retries
        // placing the marker.
        checkPermissionLocation();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // A new map carries no marker, so the reference is cleared; the next location callback
        // then places one on this map.
        mMarker = null;

        mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {

            }

            @Override
            public void onMarkerDragStart(Marker marker) {

            }
        });

    }

    public void checkPermissionLocation(){
        // Permission is requested only when both coarse and fine location are denied; if either is
        // granted, the last known location is read.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // The request goes through the hosting activity with the PortalActivity request code,
            // so the permission result is delivered to that activity.
            ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PortalActivity.REQUEST_PERMISSION_LOCATION_FROM_SEARCH_LOCATION);
        }else {

            // getLastLocation may succeed with a null location, which is handled below by falling
            // back to a fixed coordinate.
            fusedLocationClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // Got last known location. In some rare situations this can be null.
                    LatLng shopLocation;

                    if (location != null) {
                        mCurrentLocation = location;

                        shopLocation = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                    } else {
                        shopLocation = new LatLng(13.7881613, 100.5737809);
                    }

                    // Stored shop coordinates win over the device location when both strings are
                    // non-empty. Example: latitude "13.7" with an empty longitude skips this block
                    // and keeps the device position.
                    if (!TextUtils.isEmpty(MyApplication.getInstance().getShop().getLatitude()) && !TextUtils.isEmpty(MyApplication.getInstance().getShop().getLongitude())) {
                        try {
                            double lat = Double.parseDouble(MyApplication.getInstance().getShop().getLatitude());
                            double lon = Double.parseDouble(MyApplication.getInstance().getShop().getLongitude());

                            // A value that does not parse, such as "abc", throws before this
                            // assignment, leaving the position chosen above.
                            shopLocation = new LatLng(lat, lon);
                        } catch (Exception ex) {

                        }
                    }

                    // The marker is placed once on each map and the camera moved to it; the
                    // marker can be dragged, and confirm sends its position at that moment.
                    // Before the map is ready nothing is placed; the next resume places it.
                    if(mMap != null && mMarker == null) {
                        mMarker = mMap.addMarker(new MarkerOptions().position(shopLocation)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.custom_marker))
                                .title(MyApplication.getInstance().getShop().getName()).draggable(true));
                        // Zoom level 13 centred on the marker's starting position.
                        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(shopLocation, 13);
                        mMap.moveCamera(cu);
                    }
                }
            });
        }
    }
}
