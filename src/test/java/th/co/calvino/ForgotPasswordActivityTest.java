/*
 * Resets member 100002's password through ForgotPasswordActivity, waits for the success dialog,
 * and checks that OK sends the user to SignInActivity. It then signs in with the new password the
 * stub server reports for that code.
 */
package th.co.calvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ForgotPasswordActivityTest extends AppTestBase {

    @Test
    public void resetPasswordThenSignInWithTheNewOne() {
        ForgotPasswordActivity activity = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtMemberCode)).setText("100002");
        activity.findViewById(R.id.btnSend).performClick();
        waitFor(() -> dialogText().contains(activity.getString(R.string.success)));
        clickDialogButton(activity.getString(R.string.ok));
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // If sign-in failed, signIn would hold a ServiceError, and its cast to Member would throw
        // before this assert is reached.
        assertNotNull(signIn("100002", server.newPasswordFor("100002")));
    }
}
