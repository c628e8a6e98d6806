/*
 * Drives the product list screen of a signed-in portal, reached from the Search tab either by a
 * subcategory cell or by the text filter. It checks likes, calls and opening a product, then
 * paging. Rows exist only after a layout pass, so the list helper measures and lays out the
 * RecyclerView again before every read. The paging test counts items after each scroll, so a page
 * fetched twice, or lost after coming back from a detail screen, shows up as a wrong total.
 */
package th.co.calvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import th.co.calvino.fragment.ProductDetailFragment;
import th.co.calvino.fragment.ProductListFragment;

public class ProductListFragmentTest extends AppTestBase {

    /**
     * Measures the list at 1080 by 1000 pixels and lays it out so the adapter binds rows. Until
     * then, findViewHolderForAdapterPosition and getChildAt have nothing to return, which is why
     * every read calls this first.
     */
    private static RecyclerView list(PortalActivity activity) {
        RecyclerView list = currentFragment(activity).getView().findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1000);
        return list;
    }

    /** Scrolls the list to its end and waits for the page it asks for (while the loading dialog shows). */
    private static int scrollToEnd(PortalActivity activity) {
        // A returning view keeps its scroll position, so the user scrolls up a little first.
        list(activity).scrollBy(0, -500);
        // A very large offset clamps at the last row, and reaching the end is what makes the list
        // request its next page.
        list(activity).scrollBy(0, 100000);
        waitFor(() -> !dialogText().contains(activity.getString(R.string.loading)));
        return list(activity).getAdapter().getItemCount();
    }

    /**
     * Waits until the list fragment has a view again, so the next call to list does not read a
     * null view.
     */
    private static void openFirstAndComeBack(PortalActivity activity) {
        list(activity).getChildAt(0).performClick();
        waitFor(() -> currentFragment(activity) instanceof ProductDetailFragment);
        activity.onBackPressed();
        waitFor(() -> currentFragment(activity) instanceof ProductListFragment && currentFragment(activity).getView() != null);
    }

    private static int heart(PortalActivity activity) {
        View heart = list(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgHeart);
        // Robolectric's drawable shadow gives the resource id the icon was made from, which tells
        // the liked heart from the plain one.
        return shadowOf(((ImageView) heart).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void categoryListLikesCallsAndOpensProduct() {
        PortalActivity activity = openPortal("100001", "pass1001");
        activity.changeTabToID(R.id.itemSearch);
        waitFor(() -> currentFragment(activity).getView() != null);
        // The first main category (Food & Drink) is shown; its second subcategory is Coffee.
        GridView grid = currentFragment(activity).getView().findViewById(R.id.gridViewSubCategories);
        grid.performItemClick(null, 1, 1);
        waitFor(() -> currentFragment(activity) instanceof ProductListFragment);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 2);
        assertEquals("Coffee", ((TextView) currentFragment(activity).getView().findViewById(R.id.lblHeader)).getText().toString());
        assertTrue(texts(list(activity)).contains("Drip Coffee Set"));

        // Each click toggles the like, so two clicks must end on the plain icon again.
        list(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgHeart).performClick();
        waitFor(() -> heart(activity) == R.drawable.icon_heart_product_orange);
        list(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imgHeart).performClick();
        waitFor(() -> heart(activity) == R.drawable.icon_heart_product);

        // The dial intent is only recorded by the activity shadow, not launched, and the number is
        // the one shown for the second row's product.
        list(activity).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnCall).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0810000001", dial.getDataString());

        // The same row's view button opens that product, whose detail text is awaited below.
        list(activity).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnView).performClick();
        waitFor(() -> currentFragment(activity) instanceof ProductDetailFragment);
        waitFor(() -> texts(currentFragment(activity).getView()).contains("Coffee Beans 500 g"));
    }

    @Test
    public void searchTextPagesEachProductOnceAcrossReturns() {
        PortalActivity activity = openPortal("100001", "pass1001");
        activity.changeTabToID(R.id.itemSearch);
        waitFor(() -> currentFragment(activity).getView() != null);
        ((EditText) currentFragment(activity).getView().findViewById(R.id.txtFilter)).setText("e");
        currentFragment(activity).getView().findViewById(R.id.btnFilter).performClick();
        waitFor(() -> currentFragment(activity) instanceof ProductListFragment);
        // 11 valid products have an "e" in name or detail: pages of 5, 5 and 1.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 5);

        // Coming back before any scrolling checks that the shown view still pages on from what it
        // already holds.
        openFirstAndComeBack(activity);
        // Paging goes 5 shown, plus 5 gives 10, plus the last 1 gives 11. The third scroll finds
        // no further page, so the count stays at 11.
        assertEquals(10, scrollToEnd(activity));
        assertEquals(11, scrollToEnd(activity));
        assertEquals(11, scrollToEnd(activity));

        openFirstAndComeBack(activity);
        // After a second return the 11 loaded products are neither fetched again nor listed twice.
        assertEquals(11, scrollToEnd(activity));
    }
}
