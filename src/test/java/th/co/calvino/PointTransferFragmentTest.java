/*
 * Tests the point tab's transfer form. openPointTab signs member 100001 in and switches to the
 * tab, transfer fills the two fields and clicks the button, and balance reads the shown total.
 * Results are checked both on the label and, by signing in again, in the points the server holds.
 */
package th.co.calvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import th.co.calvino.fragment.PointTransferFragment;

public class PointTransferFragmentTest extends AppTestBase {

    private static PortalActivity openPointTab() {
        PortalActivity activity = openPortal("100001", "pass1001");
        activity.changeTabToID(R.id.itemPoint);
        // The test waits for the view as well as the fragment type, because transfer and balance
        // read their fields from getView().
        waitFor(() -> currentFragment(activity) instanceof PointTransferFragment && currentFragment(activity).getView() != null);
        return activity;
    }

    private static void transfer(PortalActivity activity, String memberCode, String points) {
        View view = currentFragment(activity).getView();
        ((EditText) view.findViewById(R.id.txtMemberCode)).setText(memberCode);
        ((EditText) view.findViewById(R.id.txtPoint)).setText(points);
        view.findViewById(R.id.btnTransfer).performClick();
    }

    private static String balance(PortalActivity activity) {
        return ((TextView) currentFragment(activity).getView().findViewById(R.id.lblPoint)).getText().toString();
    }

    @Test
    public void transferMovesPointsToTheRecipient() {
        PortalActivity activity = openPointTab();
        // The balance label shows a grouping comma. Moving 1200 leaves 3800 (5000 − 1200), and the
        // recipient ends at 4200, so it started at 3000.
        assertEquals("5,000", balance(activity));
        transfer(activity, "100002", "1200");
        waitFor(() -> dialogText().contains(activity.getString(R.string.point_transfer_done)));
        assertEquals("3,800", balance(activity));
        assertEquals(3800, signIn("100001", "pass1001").getPoint());
        assertEquals(4200, signIn("100002", "pass1002").getPoint());
    }

    @Test
    public void emptyFieldTooManyPointsAndUnknownMemberAreRefused() {
        PortalActivity activity = openPointTab();
        // An empty point field is refused before any call: the dialog is asserted straight away,
        // while the two server refusals below are waited for.
        transfer(activity, "100002", "");
        assertTrue(dialogText().contains(activity.getString(R.string.point_transfer_fill_in)));
        clickDialogButton(activity.getString(R.string.ok));

        // 5001 is one point more than the 5,000 balance.
        transfer(activity, "100002", "5001");
        waitFor(() -> dialogText().contains("Not enough points"));
        clickDialogButton(activity.getString(R.string.ok));

        transfer(activity, "999999", "10");
        waitFor(() -> dialogText().contains("Member not found"));
        // After all three refusals the balance is unchanged, both on screen and on the server.
        assertEquals("5,000", balance(activity));
        assertEquals(5000, signIn("100001", "pass1001").getPoint());
    }
}
