/*
 * Robolectric tests of the portal's home feed for member 100001: they wait until the feed's list
 * holds two products, then read each row's text and click a row's heart, body, shop view and
 * shop-type view. Every row lookup goes through row(), which lays the list out first, and every
 * click is followed by a waitFor on the icon or fragment it should produce, because the responses
 * arrive later.
 */
package th.co.calvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import th.co.calvino.fragment.ProductDetailFragment;
import th.co.calvino.fragment.ShopByTypeFragment;
import th.co.calvino.fragment.ShopInfoFragment;

public class HomeProductFeedFragmentTest extends AppTestBase {

    /** The feed's row at a position, after the list has been laid out. */
    private static View row(PortalActivity activity, int position) {
        RecyclerView list = currentFragment(activity).getView().findViewById(R.id.recyclerView);
        // Measuring at exactly 1080 by 4000 gives the list room for both rows. Without measure and
        // layout the RecyclerView creates no view holders, and findViewHolderForAdapterPosition
        // would return null for either position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int heart(View row) {
        // A Drawable does not record which resource it came from, so the id it was created from is
        // read through Robolectric's shadow. Callers pass a freshly laid-out row each time rather
        // than reusing an old one.
        return shadowOf(((ImageView) row.findViewById(R.id.imgSave)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void feedListsSharedProductsAndLikeFlipsHeart() {
        PortalActivity activity = openPortal("100001", "pass1001");
        RecyclerView list = currentFragment(activity).getView().findViewById(R.id.recyclerView);
        // The feed fills in after the response arrives; everything below assumes exactly two rows.
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // Newest share first: Suda's shirt, then this member's own chips.
        String first = texts(row(activity, 0));
        assertTrue(first, first.contains("Cotton Shirt") && first.contains("Suda Style") && first.contains("500"));
        String second = texts(row(activity, 1));
        assertTrue(second, second.contains("Banana Chips") && second.contains("Somchai Snacks")
                && second.contains("120") && second.contains("05/01/2025"));

        assertEquals(R.drawable.icon_heart_product, heart(row(activity, 0)));
        // Two clicks on the same heart: the first must turn it orange and the second back to
        // plain, and each change is waited for before the next click.
        row(activity, 0).findViewById(R.id.imgSave).performClick();
        waitFor(() -> heart(row(activity, 0)) == R.drawable.icon_heart_product_orange);
        row(activity, 0).findViewById(R.id.imgSave).performClick();
        waitFor(() -> heart(row(activity, 0)) == R.drawable.icon_heart_product);
    }

    @Test
    public void rowOpensProductShopAndShopType() {
        PortalActivity activity = openPortal("100001", "pass1001");
        RecyclerView list = currentFragment(activity).getView().findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        row(activity, 0).performClick();
        waitFor(() -> currentFragment(activity) instanceof ProductDetailFragment);
        // After each back press, the test waits for the feed's view to exist again, because row()
        // reads currentFragment().getView() and would get null while it is recreated.
        activity.onBackPressed();
        waitFor(() -> currentFragment(activity).getView() != null);

        row(activity, 0).findViewById(R.id.viewShopDetail).performClick();
        waitFor(() -> currentFragment(activity) instanceof ShopInfoFragment);
        activity.onBackPressed();
        waitFor(() -> currentFragment(activity).getView() != null);

        // The shop type chip lists the started shops of that type only (Fashion: Suda Style).
        row(activity, 0).findViewById(R.id.viewShopCategory).performClick();
        waitFor(() -> currentFragment(activity) instanceof ShopByTypeFragment);
        RecyclerView shops = currentFragment(activity).getView().findViewById(R.id.recyclerView);
        waitFor(() -> shops.getAdapter().getItemCount() > 0);
        // The wait above only detects that the shop list has loaded. The exact count of one is
        // then asserted on its own, so a wrong count fails as an assertion rather than as a
        // timeout.
        assertEquals(1, shops.getAdapter().getItemCount());
    }
}
