/*
 * Lets a member ask the server for a password reset by member code. Send checks that the field is
 * not empty, shows the loading dialog and calls Member.forgotPassword. A reply shows a success
 * dialog whose OK leads to the sign-in screen. An error goes through showError(ServiceError),
 * which may also sign the member out. The back arrow and the system back key both restart the
 * sign-in screen in a cleared task rather than pop this one.
 */
package th.co.calvino;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.labters.lottiealertdialoglibrary.ClickListener;
import com.labters.lottiealertdialoglibrary.DialogTypes;
import com.labters.lottiealertdialoglibrary.LottieAlertDialog;

import th.co.calvino.model.Member;
import th.co.calvino.model.ServiceError;

/**
 * Asks the server to reset a member's password by member code, shows the server's answer and
 * leads back to the sign-in screen (SignInActivity finished itself when it opened this one).
 */
public class ForgotPasswordActivity extends AbstractActivity implements View.OnClickListener {

    private ImageView mImgBack;
    private EditText mTxtMemberCode;
    private View mBtnSend;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        _outletObject();
    }

    /**
     * Must run after setContentView in onCreate, since the views only exist once the layout is
     * inflated.
     */
    private void _outletObject() {
        this.mImgBack = (ImageView) findViewById(R.id.imgBack);
        this.mTxtMemberCode = (EditText) findViewById(R.id.txtMemberCode);
        this.mBtnSend = findViewById(R.id.btnSend);

        this.mImgBack.setOnClickListener(this);
        this.mBtnSend.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Compared by identity with the views bound in _outletObject; clicks from any other view
        // are ignored.
        if (v == mImgBack) {
            backToSignIn();
        } else if (v == mBtnSend) {
            forgotPassword();
        }
    }

    @Override
    public void onBackPressed() {
        // The system back key does the same as the back arrow instead of the default finish, so a
        // fresh sign-in screen is always shown.
        backToSignIn();
    }

    private void forgotPassword() {
        // Only zero-length text is rejected; a code made of spaces is sent to the server as typed.
        if (TextUtils.isEmpty(mTxtMemberCode.getText())) {
            showError(getString(R.string.forgot_password_please_enter_member_code));
        } else {
            // Each callback below hides the loading dialog before showing anything else.
            showLoading(true);
            Member.forgotPassword(this, mTxtMemberCode.getText().toString(), new Member.OnMessageListener() {
                @Override
                public void onResponse(String message) {
                    showLoading(false);
                    // Built here instead of with showSuccess because its OK must also return to
                    // sign-in.
                    new LottieAlertDialog.Builder(ForgotPasswordActivity.this, DialogTypes.TYPE_SUCCESS, null)
                            .setTitle(getString(R.string.success))
                            .setDescription(message)
                            .setPositiveText(getString(R.string.ok))
                            .setPositiveButtonColor(ContextCompat.getColor(ForgotPasswordActivity.this, R.color.theme_color))
                            .setPositiveTextColor(ContextCompat.getColor(ForgotPasswordActivity.this, R.color.white))
                            .setPositiveListener(new ClickListener() {
                                @Override
                                public void onClick(LottieAlertDialog lottieAlertDialog) {
                                    lottieAlertDialog.dismiss();
                                    // Dismissed first so the dialog does not outlive the activity
                                    // that finish() ends.
                                    backToSignIn();
                                }
                            })
                            .build()
                            .show();
                }

                @Override
                public void onError(ServiceError e) {
                    showLoading(false);
                    // Session errors send the member to sign-in; other errors show as a warning
                    // and leave the form open for another try.
                    showError(e);
                }
            });
        }
    }

    private void backToSignIn() {
        Intent i = new Intent(ForgotPasswordActivity.this, SignInActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
