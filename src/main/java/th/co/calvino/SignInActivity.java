/*
 * Signs a member in with a member code and a password, then stores the session and opens the
 * portal. The password gets a fixed prefix and is SHA-1 hashed by StringHelper before
 * Member.signinWithMemberCode is called. On success, the session goes to shared preferences and
 * MyApplication.API_TOKEN, and the member and shop go to the application singleton. The other
 * buttons open an external page through a view intent or switch to password recovery, and any
 * Facebook login session is ended when the screen opens.
 */
package th.co.calvino;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.facebook.login.LoginManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import th.co.calvino.app.MyApplication;
import th.co.calvino.helper.StringHelper;
import th.co.calvino.model.Member;
import th.co.calvino.model.ServiceError;
import th.co.calvino.model.Shop;

public class SignInActivity extends AbstractActivity implements View.OnClickListener {

    private EditText mTxtEmail;
    private EditText mTxtPassword;
    private View mBtnSignIn;
    private View mBtnSignUp;
    private View mBtnForgotPassword;
    private View mBtnContactUs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_no_scroll);
        _outletObject();
        debugHashKey();
    }

    /**
     * Logs the Base64 SHA-1 digest of each signing certificate of this package, the key hash form
     * that Facebook login setup uses; lookup failures are ignored.
     */
    private void debugHashKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "th.co.calvino",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
    }

    private void _outletObject() {
        this.mTxtEmail = (EditText) findViewById(R.id.txtEmail);
        this.mTxtPassword = (EditText) findViewById(R.id.txtPassword);
        this.mBtnSignIn = findViewById(R.id.btnSignIn);
        this.mBtnSignUp = findViewById(R.id.btnSignUp);
        this.mBtnForgotPassword = findViewById(R.id.btnForgotPassword);
        this.mBtnContactUs = findViewById(R.id.btnContactUs);

        this.mBtnSignIn.setOnClickListener(this);
        this.mBtnSignUp.setOnClickListener(this);
        this.mBtnForgotPassword.setOnClickListener(this);
        this.mBtnContactUs.setOnClickListener(this);

        // Ending the Facebook session here means every visit to this screen starts logged out of
        // Facebook.
        LoginManager.getInstance().logOut();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnSignIn) {
            signin();
        } else if (v == mBtnSignUp) {
            // Sign-up and contact both open the same external page.
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://line.me/ti/p/~@tradeclub"));
            startActivity(i);
        } else if (v == mBtnForgotPassword) {
            Intent i = new Intent(SignInActivity.this, ForgotPasswordActivity.class);
            // The flags start recovery in a fresh task and this screen finishes, so back does not
            // return here.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        } else if (v == mBtnContactUs) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("https://line.me/ti/p/~@tradeclub"));
            startActivity(i);
        }
    }

    private void signin() {
        // Both fields must be non-empty; otherwise an error is shown and no request is sent.
        if (TextUtils.isEmpty(mTxtEmail.getText()) || TextUtils.isEmpty(mTxtPassword.getText())) {
            showError(getString(R.string.please_enter_email_password));
        } else {
            showLoading(true);
            String memberCodeParam = mTxtEmail.getText().toString();
            // The service receives the SHA-1 of the prefixed password rather than the typed text,
            // so the prefix and hash must match what the service expects.
            String passwordParam = "BS" + mTxtPassword.getText().toString();
            passwordParam = StringHelper.SHA1(passwordParam);
            Member.signinWithMemberCode(this,
                    memberCodeParam,
                    passwordParam,
                    new Member.OnMemberAndShopInfoResultListener() {
                        @Override
                        public void onResponse(Member member, Shop shop) {
                            showLoading(false);
                            saveMemberPreference(member, shop);
                        }

                        @Override
                        public void onError(ServiceError e) {
                            showLoading(false);
                            showError(e);
                        }
                    }
            );
        }
    }

    /**
     * Persists the session under the key "session" in the preferences named MyApplication.TAG, and
     * keeps it in API_TOKEN for requests made in this process. The portal starts in a new task
     * that clears this one, so back from the portal does not return to sign-in.
     */
    private void saveMemberPreference(Member member, Shop shop) {
        SharedPreferences.Editor editor = getSharedPreferences(MyApplication.TAG, MODE_PRIVATE).edit();
        editor.putString("session", member.getSession());
        editor.commit();
        editor.apply();
        MyApplication.getInstance().setMember(member);
        // Member and shop must be set before the portal opens, because its shop tab reads
        // getShop().
        MyApplication.getInstance().setShop(shop);
        MyApplication.API_TOKEN = member.getSession();
        Intent i = new Intent(SignInActivity.this, PortalActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
