/*
 * Form for the signed-in member's shop. onCreate takes the shop type list from MyApplication and
 * fills the spinner with their names in list order, so a spinner position is also an index into
 * mShopTypes. In edit mode the fields are filled from the session shop. Save checks the name,
 * sends all four values with Shop.update, and on reply reads the old shop's is_start before
 * storing the returned shop; if the old value was 2 the portal is restarted in a cleared task.
 * Server errors go through showError(ServiceError).
 */
package th.co.calvino;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import th.co.calvino.app.MyApplication;
import th.co.calvino.model.ServiceError;
import th.co.calvino.model.Shop;
import th.co.calvino.model.ShopType;

/**
 * The signed-in member's shop details (name, detail, shop type, condition). Saving sends them to
 * the server, stores the returned shop in the session and closes the form; a shop saved for the
 * first time reopens the portal. The callers always pass
 * "edit_mode" = true; without it the fields start empty.
 */
public class StoreInfoFormActivity extends AbstractActivity implements View.OnClickListener {

    private ImageView mImgBack;
    private EditText mTxtName;
    private EditText mTxtDetail;
    private Spinner mSpinnerShopType;
    private EditText mTxtCondition;
    private View mBtnSave;

    /**
     * Read once from the intent; false leaves every field empty and the spinner on its first type.
     */
    private boolean mEditMode;
    /**
     * The application's own list, not a copy; its order must match the spinner adapter built from
     * it.
     */
    private List<ShopType> mShopTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_info_form);
        mEditMode = getIntent().getBooleanExtra("edit_mode", false);
        mShopTypes = MyApplication.getInstance().getShopTypes();
        _outletObject();
        // After _outletObject because showShop writes into the bound views.
        if (mEditMode) {
            showShop(MyApplication.getInstance().getShop());
        }
    }

    private void _outletObject() {
        this.mImgBack = (ImageView) findViewById(R.id.imgBack);
        this.mTxtName = (EditText) findViewById(R.id.txtName);
        this.mTxtDetail = (EditText) findViewById(R.id.txtDetail);
        this.mSpinnerShopType = (Spinner) findViewById(R.id.spinnerShopType);
        this.mTxtCondition = (EditText) findViewById(R.id.txtCondition);
        this.mBtnSave = findViewById(R.id.btnSave);

        this.mImgBack.setOnClickListener(this);
        this.mBtnSave.setOnClickListener(this);

        // Names are added in list order, so spinner position i shows mShopTypes.get(i).
        List<String> names = new ArrayList<>();
        for (ShopType shopType : mShopTypes) {
            names.add(shopType.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.mSpinnerShopType.setAdapter(adapter);
    }

    private void showShop(Shop shop) {
        mTxtName.setText(shop.getName());
        mTxtDetail.setText(shop.getDetail());
        mTxtCondition.setText(shop.getShopCondition());
        // Matched by id; when no type matches, the spinner keeps its default first item.
        for (int i = 0; i < mShopTypes.size(); i++) {
            if (mShopTypes.get(i).getId() == shop.getShopType()) {
                mSpinnerShopType.setSelection(i);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mImgBack) {
            finish();
        } else if (v == mBtnSave) {
            save();
        }
    }

    private void save() {
        // Only the name is required; detail and condition may be empty.
        if (TextUtils.isEmpty(mTxtName.getText())) {
            showError(getString(R.string.store_info_form_please_enter_name));
        } else {
            // Position and list index match because the adapter was built from this list; at least
            // one shop type must be loaded for a selection to exist.
            ShopType selectedShopType = mShopTypes.get(mSpinnerShopType.getSelectedItemPosition());
            showLoading(true);
            Shop.update(this,
                    mTxtName.getText().toString(),
                    mTxtDetail.getText().toString(),
                    selectedShopType.getId(),
                    mTxtCondition.getText().toString(),
                    new Shop.OnGetShopInfoListener() {
                        @Override
                        public void onResponse(Shop shop) {
                            showLoading(false);
                            // Read before setShop so it reflects the shop as it was before this
                            // save, and a session shop must exist; for example an old is_start of
                            // 2 gives started = false, so the portal is reopened.
                            boolean started = MyApplication.getInstance().getShop().getIs_start() != 2;
                            MyApplication.getInstance().setShop(shop);
                            if (!started) {
                                // The portal is opened anew, so that its Me tab shows the new shop.
                                Intent intent = new Intent(StoreInfoFormActivity.this, PortalActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            }
                            // Runs in both branches, so the form always closes after a successful
                            // save.
                            finish();
                        }

                        @Override
                        public void onError(ServiceError e) {
                            showLoading(false);
                            showError(e);
                        }
                    });
        }
    }
}
