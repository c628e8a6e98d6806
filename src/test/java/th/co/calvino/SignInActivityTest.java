/*
 * Tests the sign-in screen. Valid credentials store the session token, load the member, shop types
 * and categories, and open PortalActivity. An empty password or a wrong one shows an error and
 * starts nothing. Sign-up and contact-us open a line.me link, and forgot-password opens its own
 * screen and closes this one.
 */
package th.co.calvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import th.co.calvino.app.MyApplication;

public class SignInActivityTest extends AppTestBase {

    /**
     * Builds the activity through setup() and fills the member code into the email field and the
     * password into the password field.
     */
    private SignInActivity open(String code, String password) {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.txtEmail)).setText(code);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        return activity;
    }

    @Test
    public void signInSavesSessionAndOpensPortal() {
        SignInActivity activity = open("100001", "pass1001");
        activity.findViewById(R.id.btnSignIn).performClick();
        // The sign-in screen finishing is the signal that the success path has run.
        waitFor(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PortalActivity.class.getName(), next.getComponent().getClassName());
        // The token saved in the MyApplication.TAG preferences must also be the one set as
        // MyApplication.API_TOKEN.
        String session = activity.getSharedPreferences(MyApplication.TAG, Context.MODE_PRIVATE).getString("session", null);
        assertNotNull(session);
        assertEquals(session, MyApplication.API_TOKEN);
        assertEquals("100001", MyApplication.getInstance().getMember().getMember_code());
        // Three shop types and three categories are expected from the stub server's data.
        assertEquals(3, MyApplication.getInstance().getShopTypes().size());
        assertEquals(3, MyApplication.getInstance().getCategoryList().size());
    }

    @Test
    public void emptyFieldsAndWrongPasswordShowErrors() {
        SignInActivity activity = open("100001", "");
        activity.findViewById(R.id.btnSignIn).performClick();
        // The empty-password message is checked without waiting, so it appears before any request
        // is made.
        assertTrue(dialogText().contains(activity.getString(R.string.please_enter_email_password)));

        activity = open("100001", "wrong");
        activity.findViewById(R.id.btnSignIn).performClick();
        // The wrong-password message comes from the server's reply, so the test waits for text
        // containing "incorrect".
        waitFor(() -> dialogText().contains("incorrect"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signUpContactUsAndForgotPasswordOpenTheirScreens() {
        SignInActivity activity = open("", "");
        // Sign-up and contact-us are both expected to send an ACTION_VIEW intent to line.me.
        for (int id : new int[]{R.id.btnSignUp, R.id.btnContactUs}) {
            activity.findViewById(id).performClick();
            Intent line = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, line.getAction());
            assertEquals("line.me", line.getData().getHost());
        }
        activity.findViewById(R.id.btnForgotPassword).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Unlike the link buttons, forgot-password also finishes the sign-in screen.
        assertTrue(activity.isFinishing());
    }
}
