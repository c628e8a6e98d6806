/*
 * Builds a shop owner's settings screen inside PortalActivity: onCreateView inflates the layout,
 * caches its buttons and wires each one to an action, then fills in the logo and shop name from
 * the Shop held by MyApplication. Several actions open a custom AlertDialog. Each dialog is stored
 * in a field so that its own buttons and the later asynchronous Member or Shop callbacks can
 * dismiss it. Saved shop changes are copied back into the application-wide Shop, so reopening a
 * dialog shows the new value. A per-member "visited" flag in SharedPreferences is set when the
 * coin registration screen opens, and onResume reads it to pick the register button image;
 * changing the language or signing out restarts the task with a cleared back stack.
 */
package th.co.calvino.fragment;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.labters.lottiealertdialoglibrary.ClickListener;
import com.labters.lottiealertdialoglibrary.DialogTypes;
import com.labters.lottiealertdialoglibrary.LottieAlertDialog;
import com.squareup.picasso.Picasso;

import org.jetbrains.annotations.NotNull;

import th.co.calvino.PortalActivity;
import th.co.calvino.R;
import th.co.calvino.RegisterCoinActivity;
import th.co.calvino.SignInActivity;
import th.co.calvino.StoreInfoFormActivity;
import th.co.calvino.app.MyApplication;
import th.co.calvino.model.Member;
import th.co.calvino.model.ServiceError;
import th.co.calvino.model.Shop;

/**
 * Each dialog field is assigned at the end of its show method, just before show() is called. The
 * close, save and callback listeners built inside that method therefore find the field already set
 * by the time a user can click.
 */
public class SettingFragment extends AbstractFragment {
    private static final String TAG = "SettingFragment";
    private ImageView mImgBack;
    private ImageView mImgLogo;
    private View mBtnShopDetail;
    private View mBtnCondition;
    private View mBtnShopLocation;
    private View mBtnEnableShop;
    private View mBtnSignout;
    private View mBtnChangePassword;
    private View mBtnChangeLang;
    private ImageView mBtnRegisterCoin;
    private View mBtnCopyInvitationLink;
    private View mBtnTrustWallet;
    private Shop mShop;

    /**
     * Kept from onCreateView so dialog layouts can be inflated against it and get its layout
     * parameters. Passing false as attachToRoot keeps them out of the fragment's own hierarchy.
     */
    private ViewGroup mContainer;
    /**
     * Holds the most recently built sign-out dialog, which the confirm callback and the cancel and
     * close buttons dismiss.
     */
    private AlertDialog mSignOutDialog;
    /**
     * Holds the most recently built language dialog, which both the save and close buttons
     * dismiss.
     */
    private AlertDialog mChangeLangDialog;
    /**
     * Holds the most recently built shop-condition dialog; it is dismissed on close, on error, and
     * after the success popup is acknowledged.
     */
    private AlertDialog mSettingShopConditionDialog;
    /**
     * Holds the most recently built open/closed dialog; it is dismissed on close, on error, and
     * after the success popup is acknowledged.
     */
    private AlertDialog mSettingEnableShopDialog;
    private TextView mLblShopName;

    /**
     * Holds the most recently built change-password dialog; only the close button and a successful
     * change dismiss it.
     */
    private AlertDialog mSettingChangePassword;


    public SettingFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method to create a new instance of this fragment.
     * The parameters are not used.
     *
     * @return A new instance of fragment SettingFragment.
     */
    public static SettingFragment newInstance(String param1, String param2) {
        SettingFragment fragment = new SettingFragment();
        // An empty Bundle is still attached, so getArguments() returns a non-null bundle for
        // fragments made here.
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
        // Inflate the layout for this fragment
        this.mContainer = container;
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View layout = inflater.inflate(R.layout.fragment_setting, container, false);
        mImgLogo = layout.findViewById(R.id.imgLogo);
        mImgBack = layout.findViewById(R.id.imgBack);
        mLblShopName = layout.findViewById(R.id.lblShopName);
        mBtnShopDetail = layout.findViewById(R.id.btnShopDetail);
        mBtnCondition = layout.findViewById(R.id.btnCondition);
        mBtnEnableShop = layout.findViewById(R.id.btnEnableShop);
        mBtnShopLocation = layout.findViewById(R.id.btnShopLocation);
        mBtnChangeLang = layout.findViewById(R.id.btnChangeLanguage);
        mBtnRegisterCoin = layout.findViewById(R.id.btnRegisterCoin);
        mBtnCopyInvitationLink = layout.findViewById(R.id.btnCopyInvitationLink);
        mBtnTrustWallet = layout.findViewById(R.id.btnTrustWallet);
        mBtnChangePassword = layout.findViewById(R.id.btnChangePassword);
        mBtnSignout = layout.findViewById(R.id.btnSignOut);

        mBtnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangePasswordDialog();
            }
        });

        mBtnTrustWallet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with a web Uri hands the address to whatever app on the device
                // handles it, such as a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://web.app-portal.example/index.php/Site/redirect/trustWallet"));
                getContext().startActivity(intent);
            }
        });

        mBtnCopyInvitationLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is the fixed registration prefix followed by the signed-in member's
                // code. A Member must already be set in MyApplication before this button is
                // tapped.
                String inviteLink = "https://web.app-portal.example/index.php/Site/authen/register/" + MyApplication.getInstance().getMember().getMember_code();
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // setPrimaryClip replaces whatever the clipboard held; the label is only a
                // description and is not part of the copied text.
                ClipData clip = ClipData.newPlainText("invite_link", inviteLink);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(),R.string.recommedation_link_has_been_copied,Toast.LENGTH_SHORT).show();
            }
        });


        mBtnRegisterCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file name MyApplication.TAG is shared with onResume and the language setting,
                // so these keys all live in one preferences file.
                SharedPreferences settings = getContext().getSharedPreferences(MyApplication.TAG, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // The key ends with the member's uuid, so each account used on the device has its
                // own flag. The flag is written before the activity starts, so onResume finds it
                // when the user comes back.
                editor.putBoolean("bp_coin_register_visited_" + MyApplication.getInstance().getMember().getUuid(), true);
                editor.commit();
                editor.apply();
                Intent intent = new Intent(getContext(), RegisterCoinActivity.class);
                startActivity(intent);
            }
        });

        mBtnSignout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignOutConfirmation();
            }
        });

        mBtnChangeLang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChangeLanguageDialog();
            }
        });


        mBtnShopLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes the host activity is PortalActivity. This fragment's TAG is
                // passed along with the new fragment to that activity's nextFragment.
                ShopLocationFragment fragment = new ShopLocationFragment();
                ((PortalActivity) getActivity()).nextFragment(fragment, TAG);
            }
        });

        mBtnShopDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), StoreInfoFormActivity.class);
                // The store form is opened with the boolean extra edit_mode set to true; what that
                // changes is up to StoreInfoFormActivity.
                intent.putExtra("edit_mode", true);
                startActivity(intent);

            }
        });

        mBtnEnableShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingShopEnableDialog();
            }
        });

        mBtnCondition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingShopConditionDialog();
            }
        });

        // The back arrow pops PortalActivity's fragment stack instead of finishing the activity.
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PortalActivity) getActivity()).backFragmentStack();
            }
        });

        // The logo is loaded only when the shop has a profile image; otherwise the ImageView keeps
        // what the layout gave it. Picasso fetches the medium-size image asynchronously and sets
        // it when ready.
        if (MyApplication.getInstance().getShop().getProfileImage() != null) {
            Picasso.with(getContext())
                    .load(MyApplication.getInstance().getShop().getProfileImage().getMedium())
                    .into(mImgLogo);
        }

        // The name is set only when the view is created, not in onResume, so it reflects the shop
        // as it was at that moment.
        mLblShopName.setText(MyApplication.getInstance().getShop().getName());

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so returning from RegisterCoinActivity swaps the image at
        // once. For example, with no key stored the alert image shows, a stored true shows the
        // plain image, and a stored false shows the alert image again.
        SharedPreferences settings = getContext().getSharedPreferences(MyApplication.TAG, Context.MODE_PRIVATE);
        if (settings.contains("bp_coin_register_visited_" + MyApplication.getInstance().getMember().getUuid())) {
            boolean isAlreadyVisited = settings.getBoolean("bp_coin_register_visited_" + MyApplication.getInstance().getMember().getUuid(), false);
            if (isAlreadyVisited) {
                mBtnRegisterCoin.setImageResource(R.drawable.btn_register_bp_coin);
            } else {
                mBtnRegisterCoin.setImageResource(R.drawable.btn_register_bp_coin_alert);
            }
        } else {
            mBtnRegisterCoin.setImageResource(R.drawable.btn_register_bp_coin_alert);
        }
    }

    /**
     * Builds and shows the language picker, preselecting the choice saved under "lang" in the
     * shared preferences file.
     */
    private void showChangeLanguageDialog() {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_change_lang, mContainer, false);
        ImageView imgClose = layout.findViewById(R.id.imgClose);
        ImageView btnSave = layout.findViewById(R.id.btnSave);
        final RadioGroup rdoGroup = layout.findViewById(R.id.rdoGroup);

        SharedPreferences settings = getContext().getSharedPreferences(MyApplication.TAG, Context.MODE_PRIVATE);
        // With no stored value the default is "th". Any value other than "en", including an
        // unknown one, checks the Thai button.
        String lang = settings.getString("lang", "th");

        if(lang.equals("en")) {
            rdoGroup.check(R.id.rdoBtnEnglish);
        } else {
            rdoGroup.check(R.id.rdoBtnThai);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If neither radio button is checked, no language is updated, but the activity
                // below still restarts.
                if(rdoGroup.getCheckedRadioButtonId() == R.id.rdoBtnThai) {
                    MyApplication.getInstance().updateLanguage("th");
                } else if (rdoGroup.getCheckedRadioButtonId() == R.id.rdoBtnEnglish) {
                    MyApplication.getInstance().updateLanguage("en");
                }
                mChangeLangDialog.dismiss();
                // NEW_TASK together with CLEAR_TASK discards every activity in the task and starts
                // PortalActivity fresh, so all screens are rebuilt in the new language. finish()
                // then ends the current instance.
                Intent intent = new Intent(getActivity(), PortalActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                getActivity().finish();
            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChangeLangDialog.dismiss();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(layout);
        mChangeLangDialog = builder.create();
        mChangeLangDialog.show();
    }

    /**
     * Builds and shows a confirm, cancel and close dialog; only confirm contacts the server
     * through Member.signout.
     */
    private void showSignOutConfirmation() {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_signout_confirmation, mContainer, false);

        ImageView btnConfirm = layout.findViewById(R.id.btnConfirm);
        ImageView btnCancel = layout.findViewById(R.id.btnCancel);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading indicator from AbstractFragment stays up until one of the two
                // callbacks hides it.
                showLoading(true);
                Member.signout(getContext(), new Member.OnSignOutListener() {
                    @Override
                    public void onResponse(boolean res) {
                        // The local session is ended whenever this callback runs, whatever res
                        // holds. The sign-in screen then replaces the whole task, so Back cannot
                        // return to the portal.
                        showLoading(false);
                        mSignOutDialog.dismiss();
                        MyApplication.getInstance().clearSession();
                        Intent intent = new Intent(getContext(), SignInActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        getActivity().finish();
                    }

                    @Override
                    public void onError(ServiceError error) {
                        // On failure the confirmation dialog stays open, so the user can try again
                        // or cancel.
                        showLoading(false);
                        showError(error);
                    }
                });
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignOutDialog.dismiss();

            }
        });

        ImageView imgClose = layout.findViewById(R.id.imgClose);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSignOutDialog.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(layout);
        mSignOutDialog = builder.create();
        mSignOutDialog.show();

    }


    /**
     * Builds and shows a dialog whose switch mirrors the shop's open state; saving sends the
     * switch value through Shop.doActive.
     */
    private void showSettingShopEnableDialog() {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_setting_shop_enable, mContainer, false);
        final SwitchMaterial switchEnable = layout.findViewById(R.id.switchEnable);
        ImageView btnSave = layout.findViewById(R.id.btnSave);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Shop.doActive(getActivity(), switchEnable.isChecked(), new Shop.OnGetShopInfoListener() {
                    @Override
                    public void onResponse(Shop shopInfo) {
                        // The local shop takes isOpen from the server's reply rather than from the
                        // switch, so the cached state matches what was stored remotely.
                        MyApplication.getInstance().getShop().setIsOpen(shopInfo.getIsOpen());
                        new LottieAlertDialog.Builder(getContext(), DialogTypes.TYPE_SUCCESS, null)
                                .setTitle(getString(R.string.saved_success))
                                .setDescription(getString(R.string.system_has_been_saved))
                                .setPositiveText(getString(R.string.ok))
                                .setPositiveTextColor(Color.parseColor("#ffffff"))
                                .setPositiveListener(new ClickListener() {
                                    @Override
                                    public void onClick(@NotNull LottieAlertDialog dialog) {
                                        dialog.dismiss();
                                        mSettingEnableShopDialog.dismiss();

                                    }
                                }).build()
                                .show();
                    }

                    @Override
                    public void onError(ServiceError error) {
                        // On error the dialog is closed after the error is shown, so the next
                        // attempt reopens it from the cached state.
                        showError(error);
                        mSettingEnableShopDialog.dismiss();
                    }
                });

            }
        });

        // isOpen 0 leaves the switch off; any other value, for example 1, turns it on.
        if (MyApplication.getInstance().getShop().getIsOpen() == 0) {
            switchEnable.setChecked(false);
        } else {
            switchEnable.setChecked(true);
        }

        ImageView imgClose = layout.findViewById(R.id.imgClose);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSettingEnableShopDialog.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(layout);
        mSettingEnableShopDialog = builder.create();
        mSettingEnableShopDialog.show();

    }


    /**
     * Builds and shows a dialog for editing the shop's condition text, prefilled from the cached
     * Shop.
     */
    private void showSettingShopConditionDialog() {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_setting_shop_condition, mContainer, false);
        final EditText txtCondition = layout.findViewById(R.id.txtCondition);
        ImageView btnSave = layout.findViewById(R.id.btnSave);
        txtCondition.setText(MyApplication.getInstance().getShop().getShopCondition());

        ImageView imgClose = layout.findViewById(R.id.imgClose);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSettingShopConditionDialog.dismiss();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The text is sent exactly as typed, including an empty string, since nothing here
                // checks it first.
                Shop.updateCondition(getContext(), txtCondition.getText().toString(), new Shop.OnGetShopInfoListener() {
                    @Override
                    public void onResponse(Shop shopInfo) {
                        // The cached condition is replaced with the text the server returns, so
                        // reopening the dialog shows the saved version.
                        MyApplication.getInstance().getShop().setShopCondition(shopInfo.getShopCondition());
                        new LottieAlertDialog.Builder(getContext(), DialogTypes.TYPE_SUCCESS, null)
                                .setTitle(getString(R.string.saved_success))
                                .setDescription(getString(R.string.system_has_been_saved))
                                .setPositiveText(getString(R.string.ok))
                                .setPositiveTextColor(Color.parseColor("#ffffff"))
                                .setPositiveListener(new ClickListener() {
                                    @Override
                                    public void onClick(@NotNull LottieAlertDialog dialog) {
                                        dialog.dismiss();
                                        mSettingShopConditionDialog.dismiss();

                                    }
                                }).build()
                                .show();
                    }

                    @Override
                    public void onError(ServiceError error) {
                        // As with the open/closed dialog, a failed save shows the error and closes
                        // this dialog, discarding the typed text.
                        showError(error);
                        mSettingShopConditionDialog.dismiss();
                    }
                });
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(layout);
        mSettingShopConditionDialog = builder.create();
        mSettingShopConditionDialog.show();
    }

    /**
     * Builds and shows a three-field password dialog. The fields are checked locally before
     * Member.changePassword is called.
     */
    private void showChangePasswordDialog() {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.dialog_setting_change_password, mContainer, false);
        final EditText txtOldPassword = layout.findViewById(R.id.txtOldPassword);
        final EditText txtNewPassword = layout.findViewById(R.id.txtNewPassword);
        final EditText txtConfirmPassword = layout.findViewById(R.id.txtConfPassword);

        ImageView btnSave = layout.findViewById(R.id.btnSave);

        ImageView imgClose = layout.findViewById(R.id.imgClose);
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSettingChangePassword.dismiss();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three fields must be non-empty and the new password must equal its
                // confirmation before the request is sent.
                boolean filled = !TextUtils.isEmpty(txtOldPassword.getText()) && !TextUtils.isEmpty(txtNewPassword.getText()) && !TextUtils.isEmpty(txtConfirmPassword.getText());
                if(filled && txtNewPassword.getText().toString().equals(txtConfirmPassword.getText().toString())) {
                    showLoading(true);
                    // The arguments go in the order old password, new password, then context.
                    Member.changePassword(txtOldPassword.getText().toString(),
                            txtNewPassword.getText().toString(),
                            getContext(),
                            new Member.OnMemberInfoResultListener() {
                                @Override
                                public void onResponse(Member memberInfo) {
                                    showLoading(false);
                                    // After a successful change a success message is shown and the
                                    // dialog closes; on error it stays open with the typed fields
                                    // kept.
                                    showSuccess(getString(R.string.changed_password));
                                    mSettingChangePassword.dismiss();
                                }

                                @Override
                                public void onError(ServiceError error) {
                                    showLoading(false);
                                    showError(error);
                                }
                            });
                } else {
                    // The message depends on which check failed. Old "a", new "b" and confirm "c"
                    // gives filled true with a mismatch, so the not-match text is shown; an empty
                    // confirm field gives filled false, so the incomplete-form text is shown.
                    new LottieAlertDialog.Builder(getContext(), DialogTypes.TYPE_WARNING, null)
                            .setTitle(getString(R.string.cannot_change_password))
                            .setDescription(getString(filled ? R.string.cannot_change_password_not_match : R.string.cannot_change_password_incomplete_form))
                            .setPositiveText(getString(R.string.ok))
                            .setPositiveTextColor(Color.parseColor("#ffffff"))
                            .setPositiveListener(new ClickListener() {
                                @Override
                                public void onClick(@NotNull LottieAlertDialog dialog) {
                                    dialog.dismiss();
                                }
                            }).build()
                            .show();
                }

            }
        });



        // The dialog is created and its field assigned only after every listener is attached,
        // which matches the order used by the other show methods.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(layout);
        mSettingChangePassword = builder.create();
        mSettingChangePassword.show();
    }


}
