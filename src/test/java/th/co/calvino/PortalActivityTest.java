/*
 * Covers the portal activity's tab host. The tests check which fragment each tab shows, what
 * happens when the session ends or the server stops, opening by notification type, the back button
 * on a tab's first screen, and that each tab keeps its own back stack. Tabs are switched with
 * changeTabToID and checked through currentFragment, with waitFor because fragment changes and
 * loads complete later.
 */
package th.co.calvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import stub.StubServer;
import th.co.calvino.app.MyApplication;
import th.co.calvino.fragment.ChatRoomListFragment;
import th.co.calvino.fragment.HomeProductFeedFragment;
import th.co.calvino.fragment.PointTransferFragment;
import th.co.calvino.fragment.SearchFragment;
import th.co.calvino.fragment.SettingFragment;
import th.co.calvino.fragment.ShopInfoFragment;
import th.co.calvino.fragment.ShopStartFragment;

public class PortalActivityTest extends AppTestBase {

    @Test
    public void eachTabShowsItsScreen() {
        PortalActivity activity = openPortal("100001", "pass1001");
        // The home feed is already current when openPortal returns, so this first check does not
        // wait.
        assertTrue(currentFragment(activity) instanceof HomeProductFeedFragment);
        activity.changeTabToID(R.id.itemSearch);
        waitFor(() -> currentFragment(activity) instanceof SearchFragment);
        activity.changeTabToID(R.id.itemChat);
        waitFor(() -> currentFragment(activity) instanceof ChatRoomListFragment);
        activity.changeTabToID(R.id.itemPoint);
        waitFor(() -> currentFragment(activity) instanceof PointTransferFragment);
        activity.changeTabToID(R.id.itemMe);
        // For member 100001 the Me tab shows ShopInfoFragment; for 100004 it shows
        // ShopStartFragment, as the test further down checks.
        waitFor(() -> currentFragment(activity) instanceof ShopInfoFragment);
    }

    @Test
    public void anEndedSessionSignsOutAndOpensSignIn() {
        PortalActivity activity = openPortal("100001", "pass1001");
        // Resetting the server after sign-in ends this session, so the transfer below is the call
        // that meets the ended session.
        server.reset();
        activity.changeTabToID(R.id.itemPoint);
        waitFor(() -> currentFragment(activity) instanceof PointTransferFragment);
        ((EditText) activity.findViewById(R.id.txtMemberCode)).setText("100002");
        ((EditText) activity.findViewById(R.id.txtPoint)).setText("10");
        activity.findViewById(R.id.btnTransfer).performClick();
        waitFor(activity::isFinishing);
        // The activity must finish, start SignInActivity next, and clear both the application's
        // member and the static API token.
        assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(MyApplication.getInstance().getMember());
        assertNull(MyApplication.API_TOKEN);
    }

    @Test
    public void aFailedLoadOffersARetryThatLoadsAgain() throws Exception {
        PortalActivity activity = openPortal("100001", "pass1001");
        // With the server stopped, opening the chat tab fails to load and must show the retry
        // dialog.
        server.stop();
        activity.changeTabToID(R.id.itemChat);
        waitFor(() -> dialogText().contains(activity.getString(R.string.retry_or_not)));
        // The new server listens on the port of the app's configured base URL. The member signs in
        // again so the retried load has a session.
        server = StubServer.start(Uri.parse(activity.getString(R.string.api_base_url)).getPort());
        signIn("100001", "pass1001");
        clickDialogButton(activity.getString(R.string.yes));
        RecyclerView rooms = activity.findViewById(R.id.recyclerView);
        // Pressing yes must load the room list again, and it then holds one room.
        waitFor(() -> rooms.getAdapter().getItemCount() == 1);
    }

    @Test
    public void meTabShowsShopStartForShopNotStarted() {
        PortalActivity activity = openPortal("100004", "pass1004");
        activity.changeTabToID(R.id.itemMe);
        waitFor(() -> currentFragment(activity) instanceof ShopStartFragment);
    }

    @Test
    public void notificationTypeOneOpensChat() {
        signIn("100001", "pass1001");
        // notification_type 1 in the launch intent must open the chat tab instead of the home
        // feed.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PortalActivity.class).putExtra("notification_type", 1);
        PortalActivity activity = Robolectric.buildActivity(PortalActivity.class, intent).setup().get();
        waitFor(() -> currentFragment(activity) instanceof ChatRoomListFragment);
    }

    @Test
    public void backOnFirstScreenAsksBeforeClosing() {
        PortalActivity activity = openPortal("100001", "pass1001");
        activity.onBackPressed();
        // Back on the home tab's first screen asks for confirmation instead of closing; the
        // activity finishes only after yes.
        assertTrue(dialogText().contains(activity.getString(R.string.exit_app_conf)));
        clickDialogButton(activity.getString(R.string.yes));
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void eachTabKeepsItsOwnBackStack() {
        PortalActivity activity = openPortal("100001", "pass1001");
        activity.changeTabToID(R.id.itemMe);
        waitFor(() -> currentFragment(activity) instanceof ShopInfoFragment);
        RecyclerView list = currentFragment(activity).getView().findViewById(R.id.recyclerView);
        // Lays the list out so that row 0 exists and its settings button can be clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnSetting).performClick();
        waitFor(() -> currentFragment(activity) instanceof SettingFragment);

        // Switching away and back must bring back SettingFragment, the top of the Me tab's stack,
        // rather than the tab's first screen.
        activity.changeTabToID(R.id.itemHome);
        waitFor(() -> currentFragment(activity) instanceof HomeProductFeedFragment);
        activity.changeTabToID(R.id.itemMe);
        waitFor(() -> currentFragment(activity) instanceof SettingFragment);
        activity.onBackPressed();
        waitFor(() -> currentFragment(activity) instanceof ShopInfoFragment);
        // The second back reaches the exit dialog, so the Me tab's stack held exactly those two
        // screens.
        activity.onBackPressed();
        assertTrue(dialogText().contains(activity.getString(R.string.exit_app_conf)));
    }
}
