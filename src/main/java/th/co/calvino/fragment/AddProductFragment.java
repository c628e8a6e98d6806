/*
 * Product form for adding or, when a "product" argument is given, editing. onCreate copies the
 * product's pictures into mExistingImages and flattens every main category's subcategories into
 * the spinner list. The add-picture button goes to the gallery through the activity, which passes
 * each chosen path back to setImage. Save checks the fields, keeps the values in the mSave fields,
 * then _uploadPicture uploads the new pictures one at a time, collecting the returned images.
 * After the last upload _saveProduct sends existing plus uploaded images with Product.save;
 * success sets the product-updated flag and pops the fragment.
 */
package th.co.calvino.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;


import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import th.co.calvino.PortalActivity;
import th.co.calvino.R;
import th.co.calvino.app.MyApplication;
import th.co.calvino.model.Category;
import th.co.calvino.model.CustomImage;
import th.co.calvino.model.Product;
import th.co.calvino.model.ServiceError;
import th.co.calvino.utils.CountingRequestBody;

/**
 * Adds a product to the signed-in member's shop, or edits the product given in the "product"
 * argument. New pictures come from the gallery and are uploaded one after another before the
 * product is saved.
 */
public class AddProductFragment extends AbstractFragment {
    private static final String TAG = AddProductFragment.class.getSimpleName();

    private ImageView mImgBack;
    private TextView mLblHeader;
    private EditText mTxtName;
    private EditText mTxtDetail;
    private EditText mTxtPoint;
    private Spinner mSpinnerCategory;
    private LinearLayout mLayoutPictures;
    private View mBtnAddPicture;
    private View mBtnSave;
    private View mViewUpload;
    private TextView mLblUpload;
    private ProgressBar mProgressUpload;

    /**
     * The product being edited; null in add mode.
     */
    private Product mProduct;
    /**
     * Flat list of subcategories; spinner position i shows mCategories.get(i).
     */
    private List<Category> mCategories;
    /**
     * Pictures the product already has (edit mode); they are kept.
     */
    private List<CustomImage> mExistingImages;
    /**
     * File paths of the pictures chosen on this screen, uploaded when saving.
     */
    private List<String> mNewPicturePaths;
    /**
     * Recreated for each save attempt, so a retry after a failed upload starts empty and uploads
     * every new picture again.
     */
    private List<CustomImage> mUploadedImages;

    /**
     * Values checked in _save and kept here so the upload chain sends exactly those values even if
     * the fields change during upload.
     */
    private String mSaveName;
    private String mSaveDetail;
    private int mSavePoint;
    private String mSaveCategoryUuid;

    public AddProductFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("product")) {
            mProduct = getArguments().getParcelable("product");
        }

        // Built only when absent, so pictures already held by this instance are not reset if
        // onCreate runs again on it.
        if (mExistingImages == null) {
            mExistingImages = new ArrayList<>();
            if (mProduct != null && mProduct.getImages() != null) {
                // Copied into a new list, so changes here do not touch the product's own list
                // object.
                mExistingImages.addAll(mProduct.getImages());
            }
        }
        if (mNewPicturePaths == null) {
            mNewPicturePaths = new ArrayList<>();
        }

        // Products belong to subcategories, so the choice lists every subcategory of every main
        // category.
        mCategories = new ArrayList<>();
        // Null when categories have not been loaded; the spinner is then empty and _save always
        // rejects the form.
        List<Category> mainCategories = MyApplication.getInstance().getCategoryList();
        if (mainCategories != null) {
            for (Category category : mainCategories) {
                if (category.getSubcategories() != null) {
                    mCategories.addAll(category.getSubcategories());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_product, container, false);
        _outletObject(view);
        return view;
    }

    private void _outletObject(View view) {
        mImgBack = (ImageView) view.findViewById(R.id.imgBack);
        mLblHeader = (TextView) view.findViewById(R.id.lblHeader);
        mTxtName = (EditText) view.findViewById(R.id.txtName);
        mTxtDetail = (EditText) view.findViewById(R.id.txtDetail);
        mTxtPoint = (EditText) view.findViewById(R.id.txtPoint);
        mSpinnerCategory = (Spinner) view.findViewById(R.id.spinnerCategory);
        mLayoutPictures = (LinearLayout) view.findViewById(R.id.layoutPictures);
        mBtnAddPicture = view.findViewById(R.id.btnAddPicture);
        mBtnSave = view.findViewById(R.id.btnSave);
        mViewUpload = view.findViewById(R.id.viewUpload);
        mLblUpload = (TextView) view.findViewById(R.id.lblUpload);
        mProgressUpload = (ProgressBar) view.findViewById(R.id.progressUpload);

        // An edit header exactly when a product argument was given.
        mLblHeader.setText(mProduct != null ? R.string.add_product_edit_title : R.string.add_product_title);

        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PortalActivity) getActivity()).backFragmentStack();
            }
        });

        List<String> categoryNames = new ArrayList<>();
        for (Category category : mCategories) {
            categoryNames.add(category.getName());
        }
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, categoryNames);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerCategory.setAdapter(categoryAdapter);

        if (mProduct != null) {
            mTxtName.setText(mProduct.getName());
            mTxtDetail.setText(mProduct.getDetail());
            // Shown as decimal text and parsed back with Integer.parseInt in _save.
            mTxtPoint.setText(String.valueOf(mProduct.getPoint()));
            // Matched by uuid, skipping null uuids; with no match the spinner stays on its first
            // entry.
            for (int i = 0; i < mCategories.size(); i++) {
                if (mCategories.get(i).getUuid() != null
                        && mCategories.get(i).getUuid().equals(mProduct.getCategory_uuid())) {
                    mSpinnerCategory.setSelection(i);
                    break;
                }
            }
        }

        // Thumbnails are rebuilt from the two lists: existing pictures first, then new files, the
        // same order _saveProduct sends them in.
        mLayoutPictures.removeAllViews();
        for (CustomImage image : mExistingImages) {
            _addExistingThumbnail(image);
        }
        for (String path : mNewPicturePaths) {
            _addFileThumbnail(path);
        }

        // Hidden until an upload starts.
        mViewUpload.setVisibility(View.GONE);

        mBtnAddPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This request code lets PortalActivity route the permission result and the chosen
                // picture back to this fragment.
                checkPermissionAndOpenGallery(PortalActivity.REQUEST_PERMISSION_WRITE_EXT_STORAGE_AND_CAMERA_CODE_FROM_ADD_PRODUCT);
            }
        });

        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _save();
            }
        });
    }

    public void setImage(String picPath) {
        // Null or empty paths are ignored.
        if (TextUtils.isEmpty(picPath)) {
            return;
        }
        mNewPicturePaths.add(picPath);
        // When the view is not created yet the path is only stored; _outletObject adds its
        // thumbnail later.
        if (mLayoutPictures != null) {
            _addFileThumbnail(picPath);
        }
    }

    private ImageView _newThumbnail() {
        // 80 dp and 4 dp turned into pixels; at density 2.0 that is a 160 px square with 8 px
        // margins.
        int size = (int) (80 * getResources().getDisplayMetrics().density);
        int margin = (int) (4 * getResources().getDisplayMetrics().density);
        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(margin, margin, margin, margin);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Added as soon as it is made, so the order of calls is the display order.
        mLayoutPictures.addView(imageView);
        return imageView;
    }

    private void _addExistingThumbnail(CustomImage image) {
        ImageView imageView = _newThumbnail();
        // A null image or empty small URL still takes a slot but stays blank.
        if (image != null && !TextUtils.isEmpty(image.getSmall())) {
            Picasso.with(getContext()).load(image.getSmall()).into(imageView);
        }
    }

    private void _addFileThumbnail(String path) {
        ImageView imageView = _newThumbnail();
        int size = (int) (80 * getResources().getDisplayMetrics().density);
        // Resized to the thumbnail size so Picasso does not show the file at its full size.
        Picasso.with(getContext()).load(new File(path)).resize(size, size).centerCrop().into(imageView);
    }

    private void _save() {
        String name = mTxtName.getText().toString().trim();
        String detail = mTxtDetail.getText().toString().trim();
        String point = mTxtPoint.getText().toString().trim();
        int position = mSpinnerCategory.getSelectedItemPosition();

        // Every text field and a valid category are required, plus at least one picture, old or
        // new; position is -1 when the spinner has no items.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(detail) || TextUtils.isEmpty(point)
                || position < 0 || position >= mCategories.size()
                || mExistingImages.size() + mNewPicturePaths.size() == 0) {
            showError(getString(R.string.add_product_please_fill_all));
            return;
        }

        try {
            // For example "12" gives 12, while "1.5" or a number beyond int range throws and shows
            // the same message.
            mSavePoint = Integer.parseInt(point);
        } catch (NumberFormatException e) {
            showError(getString(R.string.add_product_please_fill_all));
            return;
        }
        mSaveName = name;
        mSaveDetail = detail;
        // Read after the range check above, so the index is valid.
        mSaveCategoryUuid = mCategories.get(position).getUuid();

        // Stays disabled until an upload or save error turns it back on; on success the screen is
        // left.
        mBtnSave.setEnabled(false);
        mUploadedImages = new ArrayList<>();
        _uploadPicture(0);
    }

    /**
     * Uploads the new picture at index, then the next one; after the last one the product is
     * saved.
     */
    private void _uploadPicture(final int index) {
        // End of the chain; also reached at once when there are no new pictures, so a product with
        // only existing pictures skips uploading.
        if (index >= mNewPicturePaths.size()) {
            mViewUpload.setVisibility(View.GONE);
            _saveProduct();
            return;
        }

        final int total = mNewPicturePaths.size();
        // The counter is shown 1-based; index 0 of 3 paths gives arguments 1, 3 and 0.
        _showUploadProgress(index + 1, total, 0);
        mViewUpload.setVisibility(View.VISIBLE);

        // The 1-based number is passed in and reported back as currentImage in the progress
        // callback.
        CustomImage.upload(getContext(), new File(mNewPicturePaths.get(index)), index + 1,
                new CountingRequestBody.Listener() {
                    @Override
                    public void onRequestProgress(long bytesWritten, long contentLength, int currentImage) {
                        // Callbacks can arrive after the fragment left its activity; they are
                        // dropped then.
                        if (!isAdded()) {
                            return;
                        }
                        // For example 51200 of 204800 bytes gives 25; an unknown length (0 or
                        // less) shows 0, and values above 100 are capped.
                        int percent = contentLength > 0 ? (int) (bytesWritten * 100 / contentLength) : 0;
                        _showUploadProgress(currentImage, total, Math.min(percent, 100));
                    }
                }, new CustomImage.OnUploadListener() {
                    @Override
                    public void onResponse(CustomImage image) {
                        if (!isAdded()) {
                            return;
                        }
                        mUploadedImages.add(image);
                        // The next upload only starts after this one's reply, so uploads run one
                        // at a time and mUploadedImages keeps the order of mNewPicturePaths.
                        _uploadPicture(index + 1);
                    }

                    @Override
                    public void onError(ServiceError e) {
                        if (!isAdded()) {
                            return;
                        }
                        // The chain stops here; pictures already uploaded in this attempt are not
                        // reused by the next save, which starts a new list.
                        mViewUpload.setVisibility(View.GONE);
                        mBtnSave.setEnabled(true);
                        showError(e);
                    }
                });
    }

    private void _showUploadProgress(int currentImage, int total, int percent) {
        mProgressUpload.setProgress(percent);
        mLblUpload.setText(getString(R.string.add_product_uploading_progress, currentImage, total, percent));
    }

    private void _saveProduct() {
        // Existing pictures first, then the newly uploaded ones.
        List<CustomImage> allImages = new ArrayList<>(mExistingImages);
        allImages.addAll(mUploadedImages);

        showLoading(true);
        // A null uuid makes this a new product; otherwise the edited product's uuid is sent.
        Product.save(getContext(), mProduct != null ? mProduct.getUuid() : null, mSaveName, mSaveDetail,
                mSavePoint, mSaveCategoryUuid, allImages, new Product.OnGetProductInfoListener() {
                    @Override
                    public void onResponse(Product product) {
                        showLoading(false);
                        // Tells the product list to reload when it is shown again.
                        MyApplication.getInstance().setHasUpdatedProduct(true);
                        if (getActivity() != null) {
                            ((PortalActivity) getActivity()).backFragmentStack();
                        }
                    }

                    @Override
                    public void onError(ServiceError e) {
                        showLoading(false);
                        // The view may be gone by the time the reply arrives.
                        if (mBtnSave != null) {
                            mBtnSave.setEnabled(true);
                        }
                        showError(e);
                    }
                });
    }
}
