/*
 * Shows one product's details and lets the viewer act on it, depending on whether the product's
 * shop is the app's current shop. The product arrives as a parcelable argument in onCreate.
 * onCreateView binds the views, wires the listeners and draws that copy, and onViewCreated then
 * calls refresh to fetch the server's version by UUID. Every change path (reload, like, unlike,
 * enable, disable) writes into the shared mProduct field and then calls _updateInfo, which redraws
 * the carousel, labels and owner-dependent icons from it. Navigation goes through the hosting
 * PortalActivity, and deleting or sharing ends in a success dialog whose OK button pops fragments
 * or switches tabs.
 */
package th.co.calvino.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.labters.lottiealertdialoglibrary.ClickListener;
import com.labters.lottiealertdialoglibrary.DialogTypes;
import com.labters.lottiealertdialoglibrary.LottieAlertDialog;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.imaginativeworld.whynotimagecarousel.ImageCarousel;
import org.imaginativeworld.whynotimagecarousel.listener.CarouselListener;
import org.imaginativeworld.whynotimagecarousel.listener.CarouselOnScrollListener;
import org.imaginativeworld.whynotimagecarousel.model.CarouselItem;

import th.co.calvino.ImageListViewerActivity;
import th.co.calvino.PortalActivity;
import th.co.calvino.R;
import th.co.calvino.app.MyApplication;
import th.co.calvino.model.Feed;
import th.co.calvino.model.Member;
import th.co.calvino.model.Product;
import th.co.calvino.model.ServiceError;
import th.co.calvino.model.Shop;
import th.co.calvino.model.ShopType;

/**
 * refresh is an override, and retryLoading, showLoading and showError are not declared here, so
 * all four come from a supertype; this class only decides what each is called with.
 */
public class ProductDetailFragment extends AbstractFragment {
    /**
     * Passed as the tag argument of every nextFragment call made from this screen.
     */
    private static final String TAG = ProductDetailFragment.class.getSimpleName();

    /**
     * The logo card and the shop-info row share one behaviour: both open the shop's info screen
     * through viewShopInfo.
     */
    private View mCardViewImgLogo;
    private View mViewShopInfo;
    private View mBtnTransfer;
    private View mBtnChat;
    private ImageView mImgBack;
    private ImageView mImgShare;
    /**
     * Holds the carousel position as "current/total", updated from the scroll listener.
     */
    private TextView mLblPageState;
    private ImageView mImgLogo;
    /**
     * Like toggle, shown only when the product belongs to another shop; its icon reflects whether
     * a follow id is set.
     */
    private ImageView mImgSave;
    private ImageView mImgEdit;
    /**
     * Shown only for the current shop's own product; its icon follows getIsValid and its click
     * opens the enable or the disable dialog.
     */
    private ImageView mBtnEnableDisable;
    private TextView mLblShopName;
    private TextView mLblCreated;
    private TextView mLblAddress;
    private TextView mLblName;
    private TextView mLblPoint;
    private TextView mLblDetail;
    private TextView mLblMemberCode;
    private TextView mLblShopCategory;
    private View mViewShopCategory;
    private ImageCarousel mCarousel;
    /**
     * Kept from onCreateView so the dialog layouts inflate with this parent's layout params
     * without being attached to it.
     */
    private ViewGroup mContainer;
    /**
     * Built on the first share request and reused afterwards, so its view and listener are created
     * once.
     */
    private AlertDialog mShareAlertDialog;

    /**
     * Read from the "product" argument, then replaced by each refresh result. onCreateView and
     * refresh dereference it with no null check, so the argument is required.
     */
    private Product mProduct;
    /**
     * Both setting dialogs are rebuilt on every show; the fields let the asynchronous callbacks
     * dismiss the dialog that started the request.
     */
    private AlertDialog mEnableSettingDialog;
    private AlertDialog mDisableSettingDialog;

    /**
     * Returns a fragment whose argument Bundle is empty; a caller that needs a product still has
     * to put it under "product" before onCreate runs.
     */
    public static ProductDetailFragment newInstance(String param1, String param2) {
        ProductDetailFragment fragment = new ProductDetailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so one must exist.
     */
    public ProductDetailFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // With no arguments, or no "product" key, mProduct stays null.
        if (arguments != null) {
            if (arguments.containsKey("product")) {
                mProduct = arguments.getParcelable("product");
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after the view exists because the success callback ends in _updateInfo, which
        // writes to views. The screen first shows the argument copy drawn in onCreateView, then
        // the server's version.
        refresh();
    }

    @Override
    protected void refresh() {
        // Loads the product by UUID and replaces mProduct with the result outright, so any local
        // change such as a follow id is overwritten by the server's value. A failure goes to
        // retryLoading.
        Product.getInfo(
                getContext(),
                mProduct.getUuid(),
                new Product.OnGetProductInfoListener() {
                    @Override
                    public void onResponse(Product productResult) {
                        mProduct = productResult;

                        _updateInfo();
                    }

                    @Override
                    public void onError(ServiceError error) {
                        retryLoading(error);
                    }
                }
        );
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContainer = container;

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_product_detail, container, false);

        mCardViewImgLogo = view.findViewById(R.id.cardViewImgLogo);
        mViewShopInfo = view.findViewById(R.id.viewShopInfo);
        mBtnTransfer = view.findViewById(R.id.btnTransfer);
        mBtnChat = view.findViewById(R.id.btnChat);
        mImgBack = (ImageView) view.findViewById(R.id.imgBack);
        mImgShare = (ImageView) view.findViewById(R.id.imgShare);
        mLblPageState = (TextView) view.findViewById(R.id.lblPageState);

        mImgLogo = (ImageView) view.findViewById(R.id.imgLogo);
        mImgSave = (ImageView) view.findViewById(R.id.imgSave);
        mImgEdit = (ImageView) view.findViewById(R.id.imgEdit);
        mBtnEnableDisable = (ImageView) view.findViewById(R.id.btnEnableDisable);
        mCarousel = (ImageCarousel) view.findViewById(R.id.carousel);
        mLblShopName = (TextView) view.findViewById(R.id.lblShopName);
        mLblCreated = (TextView) view.findViewById(R.id.lblCreated);
        mLblAddress = (TextView) view.findViewById(R.id.lblAddress);
        mLblName = (TextView) view.findViewById(R.id.lblName);
        mLblPoint = (TextView) view.findViewById(R.id.lblPoint);
        mLblDetail = (TextView) view.findViewById(R.id.lblDetail);
        mLblMemberCode = (TextView) view.findViewById(R.id.lblMemberCode);
        mLblShopCategory = (TextView) view.findViewById(R.id.lblShopCategory);
        mViewShopCategory = view.findViewById(R.id.viewShopCategory);

        // Set only here, not in _updateInfo, so these two labels keep the argument product's
        // values after a refresh. Both calls need getMember and getShop to be non-null.
        mLblMemberCode.setText(mProduct.getMember().getMember_code());
        mLblShopCategory.setText(mProduct.getShop().getShopTypeName());

        // Builds a ShopType from the shop's type id and name and passes it under "shoptype", so
        // the next screen can list shops of that type.
        mViewShopCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShopByTypeFragment nextFragment = new ShopByTypeFragment();
                Bundle bundle = new Bundle();
                ShopType shopType = new ShopType();
                shopType.setId(mProduct.getShop().getShopType());
                shopType.setName(mProduct.getShop().getShopTypeName());
                bundle.putParcelable("shoptype", shopType);
                nextFragment.setArguments(bundle);
                ((PortalActivity) getActivity()).nextFragment(nextFragment, TAG);
            }
        });

        mBtnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Raises the application-wide chat-room flag before moving to the chat screen.
                MyApplication.getInstance().setChatRoomUpdated(true);

                // Sets the shop's name, id, UUID and profile image on the object returned by
                // getMember; the bundle then takes getMember's result again as "dest_member".
                Member userMember = mProduct.getMember();
                userMember.setShopName(mProduct.getShop().getName());
                userMember.setShopID(mProduct.getShop().getId());
                userMember.setShopUUID(mProduct.getShop().getUuid());
                userMember.setShopProfileImage(mProduct.getShop().getProfileImage());

                ChatRoomFragment nextFragment = new ChatRoomFragment();
                Bundle bundle = new Bundle();
                bundle.putParcelable("dest_member", mProduct.getMember());

                Log.i("TAG_DEBUG", "MEMBER: " + mProduct.getMember().getName() + ", UUID: " + mProduct.getMember().getUuid());

                nextFragment.setArguments(bundle);
                ((PortalActivity) getActivity()).nextFragment(nextFragment, TAG);
                ((PortalActivity) getActivity()).hideTabBar();
            }
        });

        mBtnEnableDisable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only 0 opens the enable confirmation; any other value opens the
                // disable-or-delete dialog.
                if (mProduct.getIsValid() == 0) {
                    showEnableSetting();
                }
                else {
                    showDisableSetting();
                }
            }
        });

        mBtnTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PointTransferFragment nextFragment = new PointTransferFragment();
                Bundle bundle = new Bundle();
                // Only the from_product flag is passed; no product data goes to the transfer
                // screen.
                bundle.putBoolean("from_product", true);
                nextFragment.setArguments(bundle);
                ((PortalActivity) getActivity()).nextFragment(nextFragment, TAG);
            }
        });

        mImgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddProductFragment nextFragment = new AddProductFragment();
                Bundle bundle = new Bundle();
                // The edit screen receives the current mProduct, including any values loaded by
                // refresh.
                bundle.putParcelable("product", mProduct);
                nextFragment.setArguments(bundle);
                ((PortalActivity) getActivity()).nextFragment(nextFragment, TAG);
            }
        });

        mCardViewImgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewShopInfo(mProduct.getShop());
            }
        });

        mViewShopInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewShopInfo(mProduct.getShop());
            }
        });

        mImgSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("TAG_DEBUG_PROD", "CLICK LIKE OR DISLIKE");
                // TextUtils.isEmpty treats null and "" alike, so either means "not followed" and a
                // tap sends a like; any other value sends an unlike.
                if (TextUtils.isEmpty(mProduct.getProduct_follow_id())) {
                    Log.i("TAG_DEBUG_PROD", "LIKE");
                    Member.likeProduct(
                            getContext(),
                            mProduct.getUuid(),
                            new Member.OnProductLikeResultListener() {
                                @Override
                                public void onResponse(int followID) {
                                    showLoading(false);
                                    // The server's integer id is stored as text; once it is
                                    // non-empty, _updateInfo switches the icon to the saved one.
                                    mProduct.setProduct_follow_id(String.valueOf(followID));
                                    _updateInfo();
                                }

                                @Override
                                public void onError(ServiceError error) {
                                    showLoading(false);
                                    showError(error);
                                }
                            }
                    );
                }
                else {
                    Log.i("TAG_DEBUG_PROD", "DISLIKE");
                    Member.dislikeProduct(
                            getContext(),
                            mProduct.getUuid(),
                            new Member.OnProductDislikeResultListener() {
                                @Override
                                public void onResponse(boolean result) {
                                    showLoading(false);
                                    // Null clears the follow, and the isEmpty check above reads it
                                    // as not followed on the next tap.
                                    mProduct.setProduct_follow_id(null);
                                    _updateInfo();
                                }

                                @Override
                                public void onError(ServiceError error) {
                                    showLoading(false);
                                    showError(error);
                                }
                            }
                    );
                }
            }
        });

        mCarousel.setOnScrollListener(
                new CarouselOnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int i, int i1, int index, @Nullable CarouselItem carouselItem) {
                        // index is zero-based, so with three images the first page shows "1/3".
                        mLblPageState.setText((index + 1) + "/" + mCarousel.getData().size());
                    }

                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int i, int i1, @Nullable CarouselItem carouselItem) {
                    }
                }
        );

        // A tap on any carousel item opens the viewer with the whole image list, not only the
        // tapped image.
        mCarousel.setCarouselListener(
                new CarouselListener() {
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
                        Intent intent = new Intent(getContext(), ImageListViewerActivity.class);
                        // The cast requires getImages to return an ArrayList at runtime; any other
                        // List type throws ClassCastException here.
                        intent.putParcelableArrayListExtra("images", (ArrayList<? extends Parcelable>) mProduct.getImages());
                        startActivity(intent);
                    }

                    @Override
                    public void onLongClick(int i, @NonNull CarouselItem carouselItem) {

                    }
                }
        );

        // Draws the argument copy at once, so the screen is filled while refresh is still waiting
        // for the server.
        _updateInfo();

        return view;
    }

    /**
     * Builds a new confirmation dialog on each call. Cancel and close only dismiss it. Confirm
     * calls Product.enable, and on success records the change, copies the new state into mProduct,
     * dismisses and redraws. On error the dialog stays open behind the error display.
     */
    private void showEnableSetting() {
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_product_enable_confirmation, mContainer, false);

        ImageView btnConfirm = (ImageView) view.findViewById(R.id.btnConfirm);
        ImageView btnCancel = (ImageView) view.findViewById(R.id.btnCancel);
        ImageView imgClose = (ImageView) view.findViewById(R.id.imgClose);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEnableSettingDialog.dismiss();
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is cleared in both callbacks, whatever the outcome.
                showLoading(true);

                Product.enable(
                        getContext(),
                        mProduct.getUuid(),
                        new Product.OnGetProductInfoListener() {
                            @Override
                            public void onResponse(Product productResult) {
                                // Records in the application singleton that a product changed.
                                MyApplication.getInstance().setHasUpdatedProduct(true);

                                showLoading(false);
                                // Only the validity flag is copied from the result; every other
                                // field of mProduct is kept as it was.
                                mProduct.setIsValid(productResult.getIsValid());
                                mEnableSettingDialog.dismiss();

                                _updateInfo();
                            }

                            @Override
                            public void onError(ServiceError error) {
                                showLoading(false);
                                showError(error);
                            }
                        }
                );
            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEnableSettingDialog.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(view);
        mEnableSettingDialog = builder.create();
        mEnableSettingDialog.show();
    }

    /**
     * Builds a new dialog on each call with two choices. Delete calls Product.delete and ends in a
     * success dialog that leaves this screen. Disable calls Product.disable and copies the new
     * validity into mProduct. If neither button is checked, Save does nothing.
     */
    private void showDisableSetting() {
        View view = LayoutInflater.from(getContext()).inflate(
                R.layout.dialog_product_remove_or_disable, mContainer, false);

        ImageView btnSave = (ImageView) view.findViewById(R.id.btnSave);
        ImageView imgClose = (ImageView) view.findViewById(R.id.imgClose);
        RadioGroup rdoGroup = (RadioGroup) view.findViewById(R.id.rdoGroup);

        // Preselects Disable, so pressing Save without changing the choice disables rather than
        // deletes.
        rdoGroup.check(R.id.rdoButtonDisable);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rdoGroup.getCheckedRadioButtonId() == R.id.rdoButtonDelete) {
                    showLoading(true);

                    Product.delete(
                            getContext(),
                            mProduct.getUuid(),
                            new Product.OnDeleteListener() {
                                @Override
                                public void onResponse(boolean result) {
                                    MyApplication.getInstance().setHasUpdatedProduct(true);

                                    showLoading(false);
                                    // The settings dialog is dismissed before the success dialog
                                    // is built, so the two never show together.
                                    mDisableSettingDialog.dismiss();

                                    final LottieAlertDialog alertDialog = new LottieAlertDialog.Builder(getContext(), DialogTypes.TYPE_SUCCESS, null)
                                            .setTitle(getString(R.string.success_delete_product))
                                            .setPositiveText(getString(R.string.ok))
                                            .setPositiveTextColor(Color.parseColor("#ffffff"))
                                            .setPositiveListener(new ClickListener() {
                                                @Override
                                                public void onClick(@NonNull LottieAlertDialog lottieAlertDialog) {
                                                    // popFragments runs once the user confirms, taking
                                                    // them off the screen of a product that has just
                                                    // been deleted.
                                                    lottieAlertDialog.dismiss();
                                                    ((PortalActivity) getActivity()).popFragments();
                                                }
                                            })
                                            .build();
                                    alertDialog.show();
                                }

                                @Override
                                public void onError(ServiceError error) {
                                    showLoading(false);
                                    showError(error);
                                }
                            }
                    );
                }
                else if (rdoGroup.getCheckedRadioButtonId() == R.id.rdoButtonDisable) {
                    showLoading(true);

                    Product.disable(
                            getContext(),
                            mProduct.getUuid(),
                            new Product.OnGetProductInfoListener() {
                                @Override
                                public void onResponse(Product productResult) {
                                    // Same handling as the enable path: set the application flag,
                                    // copy only the validity, dismiss, redraw.
                                    MyApplication.getInstance().setHasUpdatedProduct(true);

                                    showLoading(false);
                                    mProduct.setIsValid(productResult.getIsValid());
                                    mDisableSettingDialog.dismiss();

                                    _updateInfo();
                                }

                                @Override
                                public void onError(ServiceError error) {
                                    showLoading(false);
                                    showError(error);
                                }
                            }
                    );
                }
            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDisableSettingDialog.dismiss();
            }
        });

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getContext());
        builderSingle.setView(view);
        mDisableSettingDialog = builderSingle.create();
        mDisableSettingDialog.show();
    }

    /**
     * Opens the shop info screen with the given Shop under "shop".
     */
    private void viewShopInfo(Shop shop) {
        ShopInfoFragment nextFragment = new ShopInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("shop", shop);
        nextFragment.setArguments(bundle);
        ((PortalActivity) getActivity()).nextFragment(nextFragment, TAG);
    }

    /**
     * Redraws everything from mProduct and can be called any number of times: the carousel data is
     * replaced, and each listener set here replaces the previous one rather than adding to it.
     */
    private void _updateInfo() {
        List<CarouselItem> carouselItems = new ArrayList<>();

        // getImages() must not be null.
        // An empty list leaves the carousel empty.
        for (int i = 0; i < mProduct.getImages().size(); i++) {
            // Each carousel item uses the large variant of its image.
            carouselItems.add(
                    new CarouselItem(mProduct.getImages().get(i).getLarge())
            );
        }

        // Replaces any items from an earlier call instead of appending to them.
        mCarousel.setData(carouselItems);

        // A null shop leaves the logo and shop name as they were; the logo loads only when a
        // profile image exists, using its small variant.
        if (mProduct.getShop() != null) {
            if (mProduct.getShop().getProfileImage() != null) {
                Picasso.with(getContext()).load(mProduct.getShop().getProfileImage().getSmall()).into(mImgLogo);
            }
            mLblShopName.setText(mProduct.getShop().getName());
        }

        if (mProduct.getDistrict() != null && mProduct.getProvince() != null) {
            // The language code "th" selects Thai district and province names; any other code
            // selects English. getLang must not return null.
            if (MyApplication.getInstance().getLang().equals("th"))
                mLblAddress.setText(mProduct.getDistrict().getName_th() + " " + mProduct.getProvince().getName_th());
            else
                mLblAddress.setText(mProduct.getDistrict().getName_en() + " " + mProduct.getProvince().getName_en());
        }

        SimpleDateFormat parseFormat;

        try {
            // The X (ISO offset) pattern letter is used only on API 24 and later. Older versions
            // use a pattern with no zone, and because parse(String) stops once the pattern is
            // matched, a trailing offset such as +07:00 is ignored and the time is read in the
            // device's zone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
            }
            else {
                parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            }
        }
        catch (IllegalArgumentException ex) {
            // If the constructor rejects the pattern, this pattern without a zone is used instead.
            parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        }

        // Shows day/month/year and 24-hour time in the device's default zone.
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        try {
            // If parsing fails, the raw server string is shown unchanged rather than an empty
            // label.
            Date parsed = parseFormat.parse(mProduct.getCreated());
            mLblCreated.setText(displayFormat.format(parsed));
        }
        catch (ParseException e) {
            mLblCreated.setText(mProduct.getCreated());
            e.printStackTrace();
        }

        mLblName.setText(mProduct.getName());

        // Groups thousands, so 1234567 shows as "1,234,567" where the default locale uses commas.
        DecimalFormat pointFormat = new DecimalFormat("#,###,###");
        mLblPoint.setText(pointFormat.format(mProduct.getPoint()));
        mLblDetail.setText(mProduct.getDetail());

        // Each call installs a fresh back listener that goes through the hosting activity's
        // fragment stack.
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PortalActivity) getActivity()).backFragmentStack();
            }
        });

        // Sharing is offered only when the product's shop id equals the app's current shop id.
        // INVISIBLE keeps the icon's space in the layout.
        mImgShare.setVisibility(mProduct.getShopID() == MyApplication.getInstance().getShop().getId() ? View.VISIBLE : View.INVISIBLE);
        mImgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareDialog();
            }
        });

        // If this product belong to other member, {save_icon} will be displayed.
        if (mProduct.getShop() != null && mProduct.getShop().getId() != MyApplication.getInstance().getShop().getId()) {
            // A null shop skips this branch, so the owner controls in the else branch are shown.
            mBtnEnableDisable.setVisibility(View.GONE);
            Log.i("TAG_DEBUG_FOLLOW", "PRODUCT UUID: " + mProduct.getUuid() + ", FOLLOW ID: " + mProduct.getProduct_follow_id());

            // The icon matches the like rule in the save click handler: empty or null means not
            // yet saved.
            if (TextUtils.isEmpty(mProduct.getProduct_follow_id())) {
                mImgSave.setImageResource(R.drawable.icon_unsave_product);
            }
            else {
                mImgSave.setImageResource(R.drawable.icon_save_product);
            }
            mImgEdit.setVisibility(View.GONE);
            mImgSave.setVisibility(View.VISIBLE);
        }
        // If this product belong to my shop, {enable_disable_icon} will be displayed.
        else {
            mBtnEnableDisable.setVisibility(View.VISIBLE);
            mImgEdit.setVisibility(View.VISIBLE);
            mImgSave.setVisibility(View.GONE);

            // 1 means the product is active, so the button offers disabling; any other value shows
            // the enable icon.
            if (mProduct.getIsValid() == 1) {
                mBtnEnableDisable.setImageResource(R.drawable.btn_disable_product);
            } else {
                mBtnEnableDisable.setImageResource(R.drawable.btn_enable_product);
            }
        }

    }

    /**
     * Builds the share dialog once and shows it on every call. Its OK button calls
     * Member.shareFeed with the current product's UUID. On success the dialog closes and a success
     * dialog appears, whose OK switches to the home tab with a refresh. On error the share dialog
     * stays open.
     */
    private void showShareDialog() {
        if (mShareAlertDialog == null) {
            View view = LayoutInflater.from(getContext()).inflate(
                    R.layout.dialog_product_share, mContainer, false);

            ImageView btnOK = (ImageView) view.findViewById(R.id.btnOK);

            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view1) {
                    // The click reads mProduct when it happens, so the reused dialog shares
                    // whichever product is current, even after a refresh.
                    showLoading(true);

                    Member.shareFeed(
                            getContext(),
                            mProduct.getUuid(),
                            new Member.OnFeedListener() {
                                @Override
                                public void onResponse(Feed feedResult) {
                                    showLoading(false);
                                    mShareAlertDialog.dismiss();

                                    final LottieAlertDialog alertDialog = new LottieAlertDialog.Builder(getContext(), DialogTypes.TYPE_SUCCESS, null)
                                            .setTitle(getString(R.string.success))
                                            .setDescription(getString(R.string.already_shared_to_feed))
                                            .setPositiveText(getString(R.string.ok))
                                            .setPositiveTextColor(Color.parseColor("#ffffff"))
                                            .setPositiveListener(new ClickListener() {
                                                @Override
                                                public void onClick(@NonNull LottieAlertDialog lottieAlertDialog) {
                                                    lottieAlertDialog.dismiss();
                                                    ((PortalActivity) getContext()).changeTabToIDWithRefresh(R.id.itemHome);
                                                }
                                            })
                                            .build();
                                    alertDialog.show();
                                }

                                @Override
                                public void onError(ServiceError error) {
                                    showLoading(false);
                                    showError(error);
                                }
                            }
                    );
                }
            });

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setView(view);
            mShareAlertDialog = alertDialogBuilder.create();

            Window window = mShareAlertDialog.getWindow();
            // A transparent window, so only the inflated layout's own background shows around the
            // dialog.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Shown again on every call, including after an earlier share has dismissed it.
        mShareAlertDialog.show();
    }
}
