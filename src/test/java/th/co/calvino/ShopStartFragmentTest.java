/*
 * Signs in as member 100004; opening the Me tab lands on ShopStartFragment. The test swipes the
 * two-page guide carousel and checks that its two indicator images swap, copies the invitation
 * link, and opens the shop form in edit mode.
 */
package th.co.calvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import th.co.calvino.fragment.ShopStartFragment;

public class ShopStartFragmentTest extends AppTestBase {

    /**
     * Gives the resource id the ImageView's drawable was created from, read through the
     * Robolectric shadow. Used to tell the selected indicator from the unselected one.
     */
    private static int shown(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void guideCarouselInvitationLinkAndShopForm() {
        PortalActivity activity = openPortal("100004", "pass1004");
        activity.changeTabToID(R.id.itemMe);
        waitFor(() -> currentFragment(activity) instanceof ShopStartFragment);
        View view = currentFragment(activity).getView();

        // The carousel's first child is the RecyclerView that holds its pages.
        RecyclerView pages = (RecyclerView) ((ViewGroup) view.findViewById(R.id.carousel)).getChildAt(0);
        waitFor(() -> pages.getChildCount() > 0);
        assertEquals(2, pages.getAdapter().getItemCount());
        assertEquals(R.drawable.circle_indicator_selected, shown(view, R.id.imgIndicator1));
        // Scrolling one page width moves to page 2, so indicator 2 becomes selected and indicator
        // 1 unselected. Scrolling back selects indicator 1 again.
        pages.scrollBy(pages.getWidth(), 0);
        waitFor(() -> shown(view, R.id.imgIndicator2) == R.drawable.circle_indicator_selected);
        assertEquals(R.drawable.circle_indicator_unselected, shown(view, R.id.imgIndicator1));
        pages.scrollBy(-pages.getWidth(), 0);
        waitFor(() -> shown(view, R.id.imgIndicator1) == R.drawable.circle_indicator_selected);

        view.findViewById(R.id.btnCopyLink).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link ends with the signed-in member's code.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/100004"));

        view.findViewById(R.id.btnOpenShop).performClick();
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(StoreInfoFormActivity.class.getName(), form.getComponent().getClassName());
        assertTrue(form.getBooleanExtra("edit_mode", false));
    }
}
