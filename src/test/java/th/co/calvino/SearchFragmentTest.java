/*
 * Checks the Search tab: the main category list with its subcategory grid, the shop type list, the
 * text filter and the product filter shortcut. It also calls the nearby shop query directly. Each
 * screen test signs in, switches to Search and lays out the whole window at 1080 by 2000 so list
 * and grid children exist. The layout is repeated after clicks, because new items appear only once
 * their data has arrived and another pass binds them.
 */
package th.co.calvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import th.co.calvino.app.MyApplication;
import th.co.calvino.fragment.ProductHomePageFragment;
import th.co.calvino.fragment.ProductListFragment;
import th.co.calvino.fragment.SearchFragment;
import th.co.calvino.fragment.ShopByTypeFragment;
import th.co.calvino.model.Category;
import th.co.calvino.model.ServiceError;
import th.co.calvino.model.Shop;

public class SearchFragmentTest extends AppTestBase {

    private PortalActivity openSearch() {
        PortalActivity activity = openPortal("100001", "pass1001");
        activity.changeTabToID(R.id.itemSearch);
        waitFor(() -> currentFragment(activity) instanceof SearchFragment);
        waitFor(() -> true);
        layout(activity);
        return activity;
    }

    private static void layout(PortalActivity activity) {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out the decor view sizes every list and grid on the screen in one
        // pass.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2000);
    }

    private static boolean shows(PortalActivity activity, String text) {
        // Laying out again first makes text that arrived after the last pass part of the children
        // being read.
        layout(activity);
        return texts(currentFragment(activity).getView()).contains(text);
    }

    private static int background(View row) {
        // This is the resource id of the row's background, which is how the selected main category
        // is told apart from the others.
        return shadowOf(row.getBackground()).getCreatedFromResId();
    }

    private static void clickItem(AdapterView<?> list, int position) {
        // Passes the row's child view, its position and an item id of 0, then waits once.
        list.performItemClick(list.getChildAt(position), position, 0);
        waitFor(() -> true);
    }

    @Test
    public void categoriesShowTheirSubcategoriesAndOpenProducts() {
        PortalActivity activity = openSearch();
        AdapterView<?> main = activity.findViewById(R.id.listViewMainCategory);
        AdapterView<?> sub = activity.findViewById(R.id.gridViewSubCategories);
        assertEquals("Food & Drink\nClothing\nGadgets\n", texts(main));
        assertTrue(texts(sub).startsWith("Snacks\nCoffee\n"));
        // The first main category starts selected, and its subcategories fill the grid.
        assertEquals(R.drawable.bg_main_category_selected, background(main.getChildAt(0)));

        // Choosing the second main category replaces the grid's cells and moves the selected
        // background from row 0 to row 1.
        clickItem(main, 1);
        layout(activity);
        assertTrue(texts(sub).startsWith("Shirts\nBags\n"));
        assertEquals(R.drawable.bg_main_category, background(main.getChildAt(0)));
        assertEquals(R.drawable.bg_main_category_selected, background(main.getChildAt(1)));

        clickItem(sub, 0);
        waitFor(() -> currentFragment(activity) instanceof ProductListFragment);
        // The chosen subcategory reaches the product list as a Parcelable argument under
        // "category".
        Category category = currentFragment(activity).getArguments().getParcelable("category");
        assertEquals("Shirts", category.getName());
        waitFor(() -> shows(activity, "Linen Shirt"));
        assertTrue(texts(currentFragment(activity).getView()).contains("Cotton Shirt"));
    }

    @Test
    public void shopTypeTabListsTypesAndOpensShops() {
        PortalActivity activity = openSearch();
        // The shop type view is a RecyclerView with the recyclerView id, read from the activity
        // after the layout pass.
        activity.findViewById(R.id.viewFilterShopType).performClick();
        layout(activity);
        RecyclerView types = activity.findViewById(R.id.recyclerView);
        assertEquals("Food\nFashion\nElectronics\n", texts(types));

        types.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> currentFragment(activity) instanceof ShopByTypeFragment);
        waitFor(() -> shows(activity, "Suda Style"));
    }

    @Test
    public void searchBoxAndProductFilter() {
        PortalActivity activity = openSearch();
        // With the box empty a prompt dialog opens, and the screen stays on Search.
        activity.findViewById(R.id.btnFilter).performClick();
        assertTrue(dialogText().contains(activity.getString(R.string.please_enter_search_message)));
        assertTrue(currentFragment(activity) instanceof SearchFragment);

        ((EditText) activity.findViewById(R.id.txtFilter)).setText("shirt");
        activity.findViewById(R.id.btnFilter).performClick();
        waitFor(() -> currentFragment(activity) instanceof ProductListFragment);
        // The typed text is handed to the product list unchanged, under "filter".
        assertEquals("shirt", currentFragment(activity).getArguments().getString("filter"));
        waitFor(() -> shows(activity, "Linen Shirt"));

        activity.onBackPressed();
        waitFor(() -> currentFragment(activity) instanceof SearchFragment);
        // The product filter shortcut opens the product home page instead of a list.
        activity.findViewById(R.id.viewFilterProduct).performClick();
        waitFor(() -> currentFragment(activity) instanceof ProductHomePageFragment);
    }

    @Test
    public void nearbyReturnsTheShopsWithinReach() {
        signIn("100001", "pass1001");
        // The callback can only reach effectively final locals, so the result goes into a list and
        // the finished flag into a one-element array.
        final List<String> names = new ArrayList<>();
        final boolean[] done = new boolean[1];
        Shop.nearby(MyApplication.getInstance(), "13.7563", "100.5018", new Shop.OnGetShopsListener() {
            @Override
            public void onResponse(List<Shop> shops) {
                for (Shop shop : shops) {
                    names.add(shop.getName());
                }
                done[0] = true;
            }

            @Override
            public void onError(ServiceError e) {
                // The flag is set on error too, so the wait ends either way. On error the names
                // stay empty and the assertion below fails with that list.
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        // Suda Style is about 3.6 km away; Anan Gadgets is in Chiang Mai, Malee Shop has no position.
        assertEquals("[Somchai Snacks, Suda Style]", names.toString());
    }
}
