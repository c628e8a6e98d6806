/*
 * Covers the settings screen opened from the own shop's header on the Me tab: shop condition and
 * open state, password change, language switch, sign-out, and buttons that copy a link or start
 * other screens. mActivity holds the portal the current test works in; strings, dialogs and
 * started intents are read from it. Forms open as dialogs and are searched through the newest
 * Robolectric dialog's decor view. Results are checked on MyApplication's shared state, on dialog
 * text, or on the intents the activity shadow records.
 */
package th.co.calvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import th.co.calvino.app.MyApplication;
import th.co.calvino.fragment.SettingFragment;
import th.co.calvino.fragment.ShopInfoFragment;
import th.co.calvino.fragment.ShopLocationFragment;

public class SettingFragmentTest extends AppTestBase {

    /**
     * Set by openSetting. Only the language test replaces it, each time the portal restarts.
     */
    private PortalActivity mActivity;

    /** Me tab, then the setting button in the own shop's header row. */
    private View openSetting() {
        mActivity = openPortal("100001", "pass1001");
        return openSettingIn(mActivity);
    }

    private View openSettingIn(PortalActivity activity) {
        activity.changeTabToID(R.id.itemMe);
        waitFor(() -> currentFragment(activity) instanceof ShopInfoFragment);
        RecyclerView list = currentFragment(activity).getView().findViewById(R.id.recyclerView);
        // The Me tab's list is laid out at 1080 by 2000 so its header row is bound. Row 0 is the
        // own shop's header, which holds the setting button.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnSetting).performClick();
        waitFor(() -> currentFragment(activity) instanceof SettingFragment);
        return currentFragment(activity).getView();
    }

    private View dialogView() {
        // Only the newest dialog is searched, so fields are taken from the form just opened.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void shopConditionAndOpenCloseSaved() {
        View setting = openSetting();
        setting.findViewById(R.id.btnCondition).performClick();
        ((EditText) dialogView().findViewById(R.id.txtCondition)).setText("Cash only");
        dialogView().findViewById(R.id.btnSave).performClick();
        waitFor(() -> dialogText().contains(mActivity.getString(R.string.system_has_been_saved)));
        // The new condition is already stored in MyApplication's shop while the confirmation is
        // still showing.
        assertEquals("Cash only", MyApplication.getInstance().getShop().getShopCondition());
        clickDialogButton(mActivity.getString(R.string.ok));
        // Once OK is pressed no dialog text remains.
        assertEquals("", dialogText());

        // isOpen is an int where non-zero means open, and the switch mirrors it. For example, 1
        // gives checked, which is flipped to unchecked and saved as 0.
        int wasOpen = MyApplication.getInstance().getShop().getIsOpen();
        setting.findViewById(R.id.btnEnableShop).performClick();
        SwitchMaterial enable = dialogView().findViewById(R.id.switchEnable);
        assertEquals(wasOpen != 0, enable.isChecked());
        enable.setChecked(!enable.isChecked());
        dialogView().findViewById(R.id.btnSave).performClick();
        waitFor(() -> dialogText().contains(mActivity.getString(R.string.system_has_been_saved)));
        assertEquals(wasOpen == 0 ? 1 : 0, MyApplication.getInstance().getShop().getIsOpen());
    }

    @Test
    public void changePassword() {
        View setting = openSetting();
        setting.findViewById(R.id.btnChangePassword).performClick();
        View form = dialogView();
        // All fields empty gives the incomplete-form message.
        form.findViewById(R.id.btnSave).performClick();
        assertTrue(dialogText().contains(mActivity.getString(R.string.cannot_change_password_incomplete_form)));
        clickDialogButton(mActivity.getString(R.string.ok));

        ((EditText) form.findViewById(R.id.txtOldPassword)).setText("pass1001");
        ((EditText) form.findViewById(R.id.txtNewPassword)).setText("Mango#77");
        ((EditText) form.findViewById(R.id.txtConfPassword)).setText("Mango#78");
        // The new and confirm passwords differ in their last character. The mismatch message
        // shows, the form stays open, and the old password still signs in.
        form.findViewById(R.id.btnSave).performClick();
        assertTrue(dialogText().contains(mActivity.getString(R.string.cannot_change_password_not_match)));
        clickDialogButton(mActivity.getString(R.string.ok));
        assertTrue(form.isShown());
        assertNotNull(signIn("100001", "pass1001"));

        ((EditText) form.findViewById(R.id.txtOldPassword)).setText("wrong");
        ((EditText) form.findViewById(R.id.txtNewPassword)).setText("new1001");
        ((EditText) form.findViewById(R.id.txtConfPassword)).setText("new1001");
        // A wrong old password is refused, and the text of that refusal is shown in the dialog.
        form.findViewById(R.id.btnSave).performClick();
        waitFor(() -> dialogText().contains("Old password is incorrect"));
        clickDialogButton(mActivity.getString(R.string.ok));

        ((EditText) form.findViewById(R.id.txtOldPassword)).setText("pass1001");
        // Only the old password is replaced here; new and confirm still hold new1001 from the
        // attempt before.
        form.findViewById(R.id.btnSave).performClick();
        waitFor(() -> dialogText().contains(mActivity.getString(R.string.changed_password)));
        // Signing in with the new password shows the change took effect.
        assertNotNull(signIn("100001", "new1001"));
    }

    @Test
    public void languageSwitchesToEnglishAndBack() {
        View setting = openSetting();
        // Read before any switch, so it is the starting language's text for "yes".
        String thaiYes = mActivity.getString(R.string.yes);
        // English first, then Thai, so the test ends in the language it began with.
        for (int button : new int[]{R.id.rdoBtnEnglish, R.id.rdoBtnThai}) {
            setting.findViewById(R.id.btnChangeLanguage).performClick();
            ((RadioGroup) dialogView().findViewById(R.id.rdoGroup)).check(button);
            dialogView().findViewById(R.id.btnSave).performClick();
            // Saving finishes the activity; the fresh PortalActivity it starts is caught from the
            // shadow.
            assertTrue(mActivity.isFinishing());
            Intent next = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(PortalActivity.class.getName(), next.getComponent().getClassName());
            // Runs the caught intent through the full lifecycle, so its resources come in the
            // chosen language.
            PortalActivity portal = Robolectric.buildActivity(PortalActivity.class, next).setup().get();
            assertEquals(button == R.id.rdoBtnEnglish ? "Yes" : thaiYes, portal.getString(R.string.yes));
            mActivity = portal;
            // The next round's dialog must be opened in the new portal, since the old one is
            // finishing.
            setting = openSettingIn(portal);
        }
    }

    @Test
    public void signOutClearsSessionAndShowsSignIn() {
        View setting = openSetting();
        setting.findViewById(R.id.btnSignOut).performClick();
        dialogView().findViewById(R.id.btnConfirm).performClick();
        waitFor(mActivity::isFinishing);
        // Sign-out leaves no token, no member and no stored session, and the sign-in screen is
        // started next.
        assertNull(MyApplication.API_TOKEN);
        assertNull(MyApplication.getInstance().getMember());
        assertNull(mActivity.getSharedPreferences(MyApplication.TAG, Context.MODE_PRIVATE).getString("session", null));
        assertEquals(SignInActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void buttonsCopyLinkAndOpenTheirScreens() {
        View setting = openSetting();
        setting.findViewById(R.id.btnCopyInvitationLink).performClick();
        ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied invitation link ends with the signed-in member's id.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/100001"));
        assertEquals(mActivity.getString(R.string.recommedation_link_has_been_copied), ShadowToast.getTextOfLatestToast());

        // Register coin, wallet and shop detail each start an activity. The shop detail form is
        // asked to open in edit mode.
        setting.findViewById(R.id.btnRegisterCoin).performClick();
        assertEquals(RegisterCoinActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        setting.findViewById(R.id.btnTrustWallet).performClick();
        Intent wallet = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wallet.getAction());
        assertNotNull(wallet.getData());
        setting.findViewById(R.id.btnShopDetail).performClick();
        Intent form = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(StoreInfoFormActivity.class.getName(), form.getComponent().getClassName());
        assertTrue(form.getBooleanExtra("edit_mode", false));

        // Shop location opens as a fragment inside the same portal, which does not finish.
        setting.findViewById(R.id.btnShopLocation).performClick();
        waitFor(() -> currentFragment(mActivity) instanceof ShopLocationFragment);
        assertFalse(mActivity.isFinishing());
    }
}
