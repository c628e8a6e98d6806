/*
 * Tests the product home page reached from the Search tab. It covers the two recommendation lists
 * and their change buttons, the may-like list that loads more as the scroll view reaches its end,
 * the search box and category taps that open product lists, and how both product adapters bind a
 * product without pictures. laidOut measures and lays out the whole fragment view at 1080 by 2000
 * on every call, so the lists inside the NestedScrollView have rows to read and click.
 */
package th.co.calvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import th.co.calvino.adapter.ProductItemAdapter;
import th.co.calvino.adapter.ProductRecommendAdapter;
import th.co.calvino.fragment.ProductHomePageFragment;
import th.co.calvino.fragment.ProductListFragment;
import th.co.calvino.model.Product;

public class ProductHomePageFragmentTest extends AppTestBase {

    /** The current screen laid out at a phone's size; returns the view with that id. */
    private static View laidOut(PortalActivity activity, int id) {
        View root = currentFragment(activity).getView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2000);
        return root.findViewById(id);
    }

    private static PortalActivity openProductHome() {
        PortalActivity activity = openPortal("100001", "pass1001");
        activity.changeTabToID(R.id.itemSearch);
        waitFor(() -> currentFragment(activity).getView() != null);
        // Tapping viewFilterProduct on the search screen opens the product home page.
        currentFragment(activity).getView().findViewById(R.id.viewFilterProduct).performClick();
        waitFor(() -> currentFragment(activity) instanceof ProductHomePageFragment);
        settle();
        return activity;
    }

    private static int scrollToEnd(PortalActivity activity) {
        NestedScrollView scroll = (NestedScrollView) laidOut(activity, R.id.nestedScrollView);
        // Scrolls to the content's measured height minus the viewport's height, which puts the
        // bottom edge in view. For example, a 5000 px child in a 2000 px view scrolls to 3000.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        settle();
        // The page is laid out again after settle, so the count includes whatever the scroll
        // loaded.
        return ((RecyclerView) laidOut(activity, R.id.recyclerProductView)).getAdapter().getItemCount();
    }

    @Test
    public void recommendationsChangeHalfByHalfAndMayLikePagesToTheEnd() {
        PortalActivity activity = openProductHome();
        assertTrue(texts(laidOut(activity, R.id.recyclerRecommendView)).contains("Banana Chips"));
        assertTrue(texts(laidOut(activity, R.id.recyclerCategoryView)).contains("Clothing"));

        // Changing products replaces the visible set (Banana Chips out, Cotton Shirt in) and
        // leaves the categories as they were; the category button below does the reverse.
        laidOut(activity, R.id.btnChangeProductReccommend).performClick();
        settle();
        String products = texts(laidOut(activity, R.id.recyclerRecommendView));
        assertTrue(products, products.contains("Cotton Shirt") && !products.contains("Banana Chips"));
        assertTrue(texts(laidOut(activity, R.id.recyclerCategoryView)).contains("Clothing"));

        laidOut(activity, R.id.btnChangeCategoryRecommend).performClick();
        settle();
        String categories = texts(laidOut(activity, R.id.recyclerCategoryView));
        assertTrue(categories, categories.contains("Audio") && !categories.contains("Clothing"));
        assertTrue(texts(laidOut(activity, R.id.recyclerRecommendView)).contains("Cotton Shirt"));

        // "May like": the 8 valid products of other shops, in pages of 5, then an empty page.
        assertEquals(5, ((RecyclerView) laidOut(activity, R.id.recyclerProductView)).getAdapter().getItemCount());
        // The list starts at 5. One scroll to the end brings it to 8 (5 + 3), and a second scroll
        // leaves it at 8 because the next page comes back empty.
        assertEquals(8, scrollToEnd(activity));
        assertEquals(8, scrollToEnd(activity));
    }

    @Test
    public void searchBoxAndCategoryOpenProductLists() {
        PortalActivity activity = openProductHome();
        laidOut(activity, R.id.btnFilter).performClick();
        // An empty search box is refused with a dialog, which is asserted without waiting.
        assertTrue(dialogText().contains(activity.getString(R.string.please_enter_search_message)));
        clickDialogButton(activity.getString(R.string.ok));

        ((EditText) laidOut(activity, R.id.txtFilter)).setText("Shirt");
        laidOut(activity, R.id.btnFilter).performClick();
        waitFor(() -> currentFragment(activity) instanceof ProductListFragment);
        settle();
        // Two products match "Shirt".
        assertEquals(2, ((RecyclerView) laidOut(activity, R.id.recyclerView)).getAdapter().getItemCount());

        activity.onBackPressed();
        // Before clicking a category row, the test waits for the home page's view to be recreated
        // after the back press.
        waitFor(() -> currentFragment(activity) instanceof ProductHomePageFragment && currentFragment(activity).getView() != null);
        // The first recommended category is Food & Drink: its subcategories hold 4 valid products.
        ((RecyclerView) laidOut(activity, R.id.recyclerCategoryView)).getChildAt(0).performClick();
        waitFor(() -> currentFragment(activity) instanceof ProductListFragment);
        settle();
        assertEquals(4, ((RecyclerView) laidOut(activity, R.id.recyclerView)).getAdapter().getItemCount());
    }

    /** A row of either list that showed a product's picture, bound anew to a product with none, shows none. */
    @Test
    public void productWithoutPicturesIsShownWithNone() throws Exception {
        PortalActivity activity = openPortal("100001", "pass1001");
        // Product.parse builds one product from JSON with a single image entry and one from an
        // empty object, which has no images.
        List<Product> products = Arrays.asList(Product.parse(new JSONObject("{images: [{medium: 'm'}]}")), Product.parse(new JSONObject()));
        // Both adapters get the same two products and null as their third argument. boundRow is
        // given positions 0 and 1 for each adapter, and the resulting row's imgItem is checked
        // through shownBitmap.
        for (View row : new View[]{boundRow(new ProductItemAdapter(activity, products, null), activity, 0, 1),
                boundRow(new ProductRecommendAdapter(activity, products, null), activity, 0, 1)}) {
            assertNull(shownBitmap(row, R.id.imgItem));
        }
    }
}
