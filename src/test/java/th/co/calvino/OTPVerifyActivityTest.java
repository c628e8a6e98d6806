/*
 * Drives the OTP screen end to end. The activity starts with a member JSON holding only a
 * telephone number. The test checks the countdown, enters a wrong code, resends, enters the newly
 * issued code, and expects the activity to finish with RESULT_OK.
 */
package th.co.calvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class OTPVerifyActivityTest extends AppTestBase {

    @Test
    public void codeSentCountsDownVerifiesAndResends() {
        String tel = "0810000004";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OTPVerifyActivity.class)
                .putExtra("member", "{\"telephone\":\"" + tel + "\"}");
        OTPVerifyActivity activity = Robolectric.buildActivity(OTPVerifyActivity.class, intent).setup().get();
        TextView countDown = activity.findViewById(R.id.lblCountDown);
        // Waits both for the server to hold a code for this number and for the label to show 60.
        // Idling the main looper for two seconds must then bring the label to 58, one step per
        // second.
        waitFor(() -> server.otpFor(tel) != null && countDown.getText().toString().contains(" 60 "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(countDown.getText().toString().contains(" 58 "));

        String first = server.otpFor(tel);
        EditText otp = activity.findViewById(R.id.txtOTP);
        // Picks a code certain to differ from the issued one: 000000, or 111111 if 000000 is the
        // issued code.
        otp.setText(first.equals("000000") ? "111111" : "000000");
        activity.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> dialogText().contains("OTP is incorrect"));
        clickDialogButton(activity.getString(R.string.ok));

        activity.findViewById(R.id.btnResend).performClick();
        waitFor(() -> countDown.getText().toString().contains(" 60 "));
        // A resend must restart the countdown at 60 and issue a code different from the first.
        assertNotEquals(first, server.otpFor(tel));
        otp.setText(server.otpFor(tel));
        activity.findViewById(R.id.btnConfirm).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
