/*
 * Verifies a one-time code sent to the telephone number of the member passed in from the previous
 * screen, and finishes with RESULT_OK once the code is accepted. On creation it parses the member
 * JSON, shows the number and requests a code. Each successful request restarts a 60-second
 * countdown that reschedules itself once a second on a Handler, and offers a resend dialog when it
 * reaches zero. The pending tick is removed before each restart, on successful verification and in
 * onDestroy, so at most one tick waits at a time.
 */
package th.co.calvino;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.labters.lottiealertdialoglibrary.ClickListener;
import com.labters.lottiealertdialoglibrary.DialogTypes;
import com.labters.lottiealertdialoglibrary.LottieAlertDialog;

import th.co.calvino.model.Core;
import th.co.calvino.model.ServiceError;

public class OTPVerifyActivity extends AbstractActivity implements View.OnClickListener {

    private TextView mLblTelephone;
    private TextView mLblCountDown;
    private EditText mTxtOTP;
    private View mBtnSubmit;
    private View mBtnResend;

    /**
     * Parsed from the "member" extra; its "telephone" field fills the number label that both OTP
     * calls read, so the extra must be present for the screen to start.
     */
    private JsonObject memberObjectFromSignUp;

    /**
     * Seconds left for the current code; each successful request sets it to 60 and each tick
     * lowers it by one.
     */
    private int remainingSeconds = 0;
    /**
     * Handler holding the pending tick; null when no countdown is scheduled.
     */
    private Handler mHandlerCountDown;

    /**
     * One countdown tick: while time remains it decrements, updates the label and schedules the
     * next tick. Starting from 60, the label reads 59 after the first second and 0 after the
     * sixtieth, and the zero branch runs on the 61st tick. At zero it stops rescheduling, shows
     * the timeout text and asks whether to request a new code.
     */
    private Runnable runnableCountDown = new Runnable() {
        @Override
        public void run() {
            if (remainingSeconds > 0) {
                remainingSeconds--;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLblCountDown.setText(getString(R.string.remain_time) + " " + remainingSeconds + " " + getString(R.string.seconds));
                    }
                });
                continueCountDown();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLblCountDown.setText(getString(R.string.timeout));
                        new LottieAlertDialog.Builder(OTPVerifyActivity.this, DialogTypes.TYPE_WARNING, null)
                                .setTitle(getString(R.string.otp_timeout))
                                .setDescription(getString(R.string.otp_timeout_retry))
                                .setPositiveText(getString(R.string.yes))
                                .setNegativeText(getString(R.string.no))
                                .setPositiveTextColor(Color.parseColor("#ffffff"))
                                .setNegativeTextColor(Color.parseColor("#ffffff"))
                                .setPositiveListener(new ClickListener() {
                                    @Override
                                    public void onClick(LottieAlertDialog lottieAlertDialog) {
                                        // Requesting again restarts the countdown at 60 once the
                                        // new code is sent.
                                        requestOTP();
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
        }
    };

    /**
     * Posts the next tick one second ahead, first removing any tick still pending on the previous
     * Handler so ticks cannot pile up into a faster countdown.
     */
    private void continueCountDown() {
        if (mHandlerCountDown != null) {
            mHandlerCountDown.removeCallbacks(runnableCountDown);
            mHandlerCountDown = null;
        }
        // new Handler() binds to the Looper of the calling thread.
        mHandlerCountDown = new Handler();
        mHandlerCountDown.postDelayed(runnableCountDown, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing the pending tick keeps the countdown from updating views or opening a dialog
        // after the activity is gone.
        if (mHandlerCountDown != null) {
            mHandlerCountDown.removeCallbacks(runnableCountDown);
            mHandlerCountDown = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verify);
        if (getIntent() != null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if (bundle.containsKey("member")) {
                    // The extra is a JSON string parsed into an object here; a missing extra
                    // leaves the field null.
                    memberObjectFromSignUp = JsonParser.parseString(bundle.getString("member")).getAsJsonObject();
                }
            }
        }
        // Views must be bound before requestOTP, which reads the number from the telephone label
        // and writes the countdown label.
        _outletObject();

        requestOTP();
    }

    private void _outletObject() {
        this.mTxtOTP = (EditText) findViewById(R.id.txtOTP);
        this.mLblTelephone = (TextView) findViewById(R.id.lblTelephone);
        this.mLblCountDown = (TextView) findViewById(R.id.lblCountDown);
        this.mBtnSubmit = findViewById(R.id.btnConfirm);
        this.mBtnResend = findViewById(R.id.btnResend);
        this.mBtnSubmit.setOnClickListener(this);
        this.mBtnResend.setOnClickListener(this);

        // This label is the source of the number sent by requestOTP and verifyOTP, which read it
        // back from here.
        this.mLblTelephone.setText(memberObjectFromSignUp.get("telephone").getAsString());
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnSubmit) {
            verifyOTP();
        } else if (v == mBtnResend) {
            requestOTP();
        }
    }

    /**
     * Sends a code to the shown number through Core.sendOTP. A response cancels any running
     * countdown and starts a fresh 60-second one; an error is shown and any running countdown
     * continues.
     */
    private void requestOTP() {
        showLoading(true);
        Core.sendOTP(this, this.mLblTelephone.getText().toString(), new Core.OnRequestOTPListener() {
            @Override
            public void onResponse(boolean success) {
                showLoading(false);

                if (mHandlerCountDown != null) {
                    mHandlerCountDown.removeCallbacks(runnableCountDown);
                    mHandlerCountDown = null;
                }

                remainingSeconds = 60;
                // Set right away so the label shows 60 before the first tick lowers it to 59.
                mLblCountDown.setText(getString(R.string.remain_time) + " " + remainingSeconds + " " + getString(R.string.seconds));
                continueCountDown();
            }

            @Override
            public void onError(ServiceError e) {
                showLoading(false);
                showError(e);
            }
        });
    }

    /**
     * Sends the shown number and the typed code to Core.verifyOTP. A response stops the countdown
     * and finishes with RESULT_OK for the calling activity; an error is shown and the screen stays
     * open to retry or resend.
     */
    private void verifyOTP() {
        showLoading(true);
        Core.verifyOTP(this, mLblTelephone.getText().toString(), mTxtOTP.getText().toString(), new Core.OnRequestOTPListener() {
            @Override
            public void onResponse(boolean success) {
                showLoading(false);

                if (mHandlerCountDown != null) {
                    mHandlerCountDown.removeCallbacks(runnableCountDown);
                    mHandlerCountDown = null;
                }

                Log.i("TAG_DEBUG", "VERIFIED");
                setResult(RESULT_OK);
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
