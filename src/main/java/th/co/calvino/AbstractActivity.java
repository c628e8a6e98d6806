/*
 * Every app activity extends this class to get the saved language, a single loading dialog and
 * warning or success dialogs. The loading dialog lives in one field that showLoading creates and
 * clears. Both showError overloads lead to showMessage, except that an invalid-session or
 * session-timeout ServiceError skips the dialog and instead clears the session and restarts the
 * task at SignInActivity.
 */
package th.co.calvino;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.labters.lottiealertdialoglibrary.ClickListener;
import com.labters.lottiealertdialoglibrary.DialogTypes;
import com.labters.lottiealertdialoglibrary.LottieAlertDialog;

import th.co.calvino.app.MyApplication;
import th.co.calvino.model.ServiceError;

/**
 * Base of every activity: the chosen language, the loading dialog and the message dialogs. An
 * error that says the session is over signs the member out and opens the sign-in screen.
 */
public abstract class AbstractActivity extends AppCompatActivity {

    /**
     * Non-null only while the loading dialog is on screen; showLoading uses this to tell whether
     * one is already showing.
     */
    private LottieAlertDialog mLoadingDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping before super makes every resource lookup in the activity use the saved language
        // instead of the device one.
        super.attachBaseContext(MyApplication.wrapLanguage(newBase));
    }

    public void showLoading(boolean show) {
        if (show) {
            // Repeated showLoading(true) calls while a dialog is up do nothing, so one
            // showLoading(false) closes it no matter how many times true was passed.
            if (mLoadingDialog == null) {
                mLoadingDialog = new LottieAlertDialog.Builder(this, DialogTypes.TYPE_LOADING, null)
                        .setTitle(getString(R.string.loading))
                        .build();
                // Back press cannot close it; only showLoading(false) does.
                mLoadingDialog.setCancelable(false);
                mLoadingDialog.show();
            }
        } else if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            // Cleared so the next showLoading(true) builds a new dialog.
            mLoadingDialog = null;
        }
    }

    public void showError(String message) {
        showMessage(DialogTypes.TYPE_WARNING, getString(R.string.error), message);
    }

    public void showError(ServiceError error) {
        if (error.getErrorStatus() == ServiceError.ERROR_INVALID_SESSION
                || error.getErrorStatus() == ServiceError.ERROR_SESSION_TIMEOUT) {
            // Clearing first means the sign-in screen starts with no member, shop or token in
            // memory.
            MyApplication.getInstance().clearSession();
            Intent intent = new Intent(this, SignInActivity.class);
            // NEW_TASK with CLEAR_TASK removes every activity in the task, so back cannot return
            // to a screen of the ended session.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            showError(error.getMessage());
        }
    }

    public void showSuccess(String message) {
        showMessage(DialogTypes.TYPE_SUCCESS, getString(R.string.success), message);
    }

    /**
     * The type picks the dialog's animation; the single OK button only dismisses, so callers
     * needing an action after OK build their own dialog.
     */
    private void showMessage(int type, String title, String message) {
        new LottieAlertDialog.Builder(this, type, null)
                .setTitle(title)
                .setDescription(message)
                .setPositiveText(getString(R.string.ok))
                .setPositiveButtonColor(ContextCompat.getColor(this, R.color.theme_color))
                .setPositiveTextColor(ContextCompat.getColor(this, R.color.white))
                .setPositiveListener(new ClickListener() {
                    @Override
                    public void onClick(LottieAlertDialog lottieAlertDialog) {
                        lottieAlertDialog.dismiss();
                    }
                })
                .build()
                .show();
    }
}
