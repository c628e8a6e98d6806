/*
 * Robolectric tests, run through PortalActivity against the stub server, of the shops-by-type
 * list, its province filter and the favourite shop and product lists, plus rows rebound to bare
 * data. seedMoreShops writes an enlarged seed to a temp file and points the stub.seed property at
 * it before server.reset(); defaultSeed clears the property after every test. The paging tests
 * expect five rows after the first page and seven after scrolling to the end. list() lays out the
 * whole window before each lookup so the RecyclerView creates rows, and waitForRows polls until
 * the adapter holds an exact count.
 */
package th.co.calvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.imaginativeworld.whynotimagecarousel.ImageCarousel;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import th.co.calvino.adapter.FavoriteProductAdapter;
import th.co.calvino.adapter.FavoriteShopAdapter;
import th.co.calvino.adapter.ShopByTypeAdapter;
import th.co.calvino.adapter.ShopInfoAdapter;
import th.co.calvino.adapter.ShopInfoButtonAdapter;
import th.co.calvino.app.MyApplication;
import th.co.calvino.fragment.ProductDetailFragment;
import th.co.calvino.fragment.SearchFragment;
import th.co.calvino.fragment.ShopByTypeFragment;
import th.co.calvino.fragment.ShopInfoFavProductFragment;
import th.co.calvino.fragment.ShopInfoFavShopFragment;
import th.co.calvino.fragment.ShopInfoFragment;
import th.co.calvino.model.Product;
import th.co.calvino.model.Shop;

/** Shops by type and the favourite shops and products: paged lists of the stub server. */
public class ShopListsTest extends AppTestBase {

    /**
     * The seed plus six started Food shops with no pictures ("Food Shop 1".."6"; 1-3 in Chiang Mai, 4-6 in Bangkok)
     * that member 100001 follows, and six more products (6..11) it likes: every list has two pages.
     */
    private void seedMoreShops() throws Exception {
        // The checked-in seed is the starting point, so the added records sit beside the default
        // shops, follows and products.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8));
        for (int i = 1; i <= 6; i++) {
            // Each added shop is a copy of the first seed shop, made by re-parsing its JSON text,
            // so the puts below leave the original untouched.
            JSONObject shop = new JSONObject(seed.getJSONArray("shops").getJSONObject(0).toString());
            // For i = 1 the shop gets id 11 with province 2 and district 201; for i = 4 it gets id
            // 14 with province 1 and district 101. Every added shop has an empty images array, so
            // its rows have no pictures.
            shop.put("id", 10 + i).put("uuid", "20000000-0000-4000-8000-0000000000" + (10 + i)).put("member_id", 3)
                    .put("name", "Food Shop " + i).put("province_id", i <= 3 ? 2 : 1).put("district_id", i <= 3 ? 201 : 101)
                    .put("images", new JSONArray());
            seed.getJSONArray("shops").put(shop);
            // Shop follow i+10 targets shop i+10 (11..16); product follow i+20 (21..26) targets
            // product i+5 (6..11).
            seed.getJSONArray("shop_follows").put(follow(10 + i, 10 + i));
            seed.getJSONArray("product_follows").put(follow(20 + i, 5 + i));
        }
        // The file is deleted when the JVM exits, not at the end of the test.
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        // The property is set before server.reset() is called.
        System.setProperty("stub.seed", file.getPath());
        server.reset();
    }

    /**
     * Builds a follow record of member 1 with the given id and target; the id also ends its uuid.
     */
    private static JSONObject follow(int id, int target) throws Exception {
        return new JSONObject().put("id", id).put("uuid", "90000000-0000-4000-8000-0000000000" + id)
                .put("member_id", 1).put("target_id", target);
    }

    @After
    public void defaultSeed() {
        System.clearProperty("stub.seed");
    }

    /**
     * Measures and lays out the window at 1080 wide and the given height. A taller height (2000,
     * 4000) makes the RecyclerView create more rows, so texts() and names() can see them. The
     * RecyclerView is looked up afresh each call because the current fragment changes between
     * screens.
     */
    private static RecyclerView list(PortalActivity activity, int height) {
        waitFor(() -> true);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, height);
        return currentFragment(activity).getView().findViewById(R.id.recyclerView);
    }

    private static void scrollDown(RecyclerView list) {
        // A scroll far past the end reaches the last row; in these tests that is what makes the
        // list ask for its next page.
        list.scrollBy(0, 10000);
        waitFor(() -> true);
    }

    private static void waitForRows(PortalActivity activity, int count) {
        // Count must match exactly, so a page that arrives twice or too many rows keeps it
        // waiting.
        waitFor(() -> list(activity, 1000).getAdapter().getItemCount() == count);
    }

    /**
     * Signs in as member 100002, opens the search tab and the shop type filter, then taps the
     * first type row. The tests expect that type to be Food.
     */
    private static PortalActivity openFoodShops() throws Exception {
        PortalActivity activity = openPortal("100002", "pass1002");
        activity.changeTabToID(R.id.itemSearch);
        waitFor(() -> currentFragment(activity) instanceof SearchFragment);
        activity.findViewById(R.id.viewFilterShopType).performClick();
        // A 2000-high layout is needed so the first type row exists before it is clicked.
        list(activity, 2000).findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> currentFragment(activity) instanceof ShopByTypeFragment);
        return activity;
    }

    @Test
    public void shopsOfATypeArePagedAndOpenTheirScreen() throws Exception {
        seedMoreShops();
        PortalActivity activity = openFoodShops();
        waitForRows(activity, 5);
        assertTrue(texts(list(activity, 1000)).contains("Somchai Snacks"));
        // Somchai Snacks' row bound anew to a shop with no pictures keeps none of its pictures.
        RecyclerView.ViewHolder first = list(activity, 1000).findViewHolderForAdapterPosition(0);
        // The first row starts with pictures, so the empty carousel after binding position 1 (a
        // seeded shop with no images) shows the old ones were dropped.
        assertFalse(((ImageCarousel) first.itemView.findViewById(R.id.carousel)).getData().isEmpty());
        ShopByTypeAdapter adapter = (ShopByTypeAdapter) list(activity, 1000).getAdapter();
        adapter.onBindViewHolder((ShopByTypeAdapter.ViewHolder) first, 1);
        assertTrue(((ImageCarousel) first.itemView.findViewById(R.id.carousel)).getData().isEmpty());
        // The holder is bound back to position 0 so the click below opens the first shop, not the
        // one bound last.
        adapter.onBindViewHolder((ShopByTypeAdapter.ViewHolder) first, 0);
        assertTrue(texts(currentFragment(activity).getView()).contains(activity.getString(R.string.type) + " : Food"));

        // A shop opened from the first page; back on the list, the next page follows without repeats.
        list(activity, 1000).findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> currentFragment(activity) instanceof ShopInfoFragment);
        assertEquals("Somchai Snacks", ((Shop) currentFragment(activity).getArguments().getParcelable("shop")).getName());
        activity.onBackPressed();
        waitFor(() -> currentFragment(activity) instanceof ShopByTypeFragment);
        // The first scroll after returning loads the second page (seven rows). The second scroll
        // must leave the count at seven, which shows no further page or repeated rows were added.
        scrollDown(list(activity, 1000));
        waitForRows(activity, 7);
        scrollDown(list(activity, 1000));
        waitFor(() -> true);
        assertEquals(7, list(activity, 1000).getAdapter().getItemCount());

        // An empty page handed on as null is accepted (ShopByTypeFragment's comment).
        ((ShopByTypeAdapter) list(activity, 1000).getAdapter()).addShops(null);
        assertEquals(7, list(activity, 1000).getAdapter().getItemCount());
    }

    @Test
    public void provinceFilterNarrowsTheShops() throws Exception {
        seedMoreShops();
        PortalActivity activity = openFoodShops();
        waitForRows(activity, 5);
        // The next page of all provinces is asked for, and a province picked before it arrives.
        list(activity, 1000).scrollBy(0, 10000);
        activity.findViewById(R.id.imgFilter).performClick();
        // The province list lives in the latest dialog. The dialog's window is laid out by hand so
        // its rows exist for getChildAt.
        AdapterView<?> provinces = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        View dialogRoot = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialogRoot.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.AT_MOST));
        dialogRoot.layout(0, 0, 1000, 1500);
        // "All" comes first, then the three provinces, one per line.
        assertEquals(activity.getString(R.string.all) + "\nกรุงเทพมหานคร\nเชียงใหม่\nภูเก็ต\n", texts(provinces));

        // Position 2 is the second province in the list. Only Food Shop 1..3 were seeded with
        // province 2, so a stale all-province page merged in would add other names.
        provinces.performItemClick(provinces.getChildAt(2), 2, 0);
        waitForRows(activity, 3);
        settle();
        // names() reads the rows laid out at 2000 high, in screen order.
        assertEquals("Food Shop 1\nFood Shop 2\nFood Shop 3\n", names(list(activity, 2000)));
        assertTrue(texts(currentFragment(activity).getView()).contains("Food (เชียงใหม่)"));
    }

    /**
     * Joins the shop name of each child row on screen, each followed by a newline. Rows outside
     * the laid-out height are left out.
     */
    private static String names(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.lblShopName)).getText()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Signs in as member 100001, opens the Me tab and takes the button strip from the header row
     * at position 0. Tapping the favourite button turns the list into three tiles; the tile index
     * picks the screen (1 gives favourite shops, 2 gives favourite products in these tests).
     */
    private static PortalActivity openFavourites(int tile) {
        PortalActivity activity = openPortal("100001", "pass1001");
        activity.changeTabToID(R.id.itemMe);
        waitFor(() -> currentFragment(activity) instanceof ShopInfoFragment);
        RecyclerView buttons = list(activity, 2000).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recyclerButtonView);
        View favourite = buttons.findViewHolderForAdapterPosition(((ShopInfoButtonAdapter) buttons.getAdapter()).BTN_FAVORITE).itemView;
        assertEquals(activity.getString(R.string.favorite), texts(favourite).trim());
        favourite.performClick();
        waitFor(() -> list(activity, 2000).getAdapter().getItemCount() == 3);
        list(activity, 2000).findViewHolderForAdapterPosition(tile).itemView.findViewById(R.id.img).performClick();
        // Paused and resumed before the first page arrives: that page is asked for once.
        FragmentManager fm = activity.getSupportFragmentManager();
        // Pending transactions are run so the tile's fragment is current before its max lifecycle
        // is lowered to STARTED and raised back to RESUMED.
        fm.executePendingTransactions();
        fm.beginTransaction().setMaxLifecycle(currentFragment(activity), Lifecycle.State.STARTED).commitNow();
        fm.beginTransaction().setMaxLifecycle(currentFragment(activity), Lifecycle.State.RESUMED).commitNow();
        return activity;
    }

    @Test
    public void favouriteShopsArePagedUnfollowedAndOpened() throws Exception {
        seedMoreShops();
        PortalActivity activity = openFavourites(1);
        waitFor(() -> currentFragment(activity) instanceof ShopInfoFavShopFragment);
        waitForRows(activity, 5);
        // The added shops are on the first page.
        assertTrue(texts(list(activity, 1000)).contains("Food Shop 6"));
        scrollDown(list(activity, 1000));
        waitForRows(activity, 7);
        // A 4000-high layout brings all seven rows into view.
        assertTrue(texts(list(activity, 4000)).contains("Suda Style"));

        // The first row is Food Shop 6, as the check below confirms. Unfollowing it leaves six
        // rows.
        list(activity, 1000).getChildAt(0).findViewById(R.id.lblUnfollow).performClick();
        waitForRows(activity, 6);
        assertFalse(texts(list(activity, 4000)).contains("Food Shop 6"));

        // After the unfollow, the first row is Food Shop 5.
        list(activity, 1000).findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> currentFragment(activity) instanceof ShopInfoFragment);
        assertEquals("Food Shop 5", ((Shop) currentFragment(activity).getArguments().getParcelable("shop")).getName());
    }

    @Test
    public void favouriteProductsArePagedUnlikedAndOpened() throws Exception {
        seedMoreShops();
        PortalActivity activity = openFavourites(2);
        waitFor(() -> currentFragment(activity) instanceof ShopInfoFavProductFragment);
        waitForRows(activity, 5);
        // The first page already includes this product.
        assertTrue(texts(list(activity, 1000)).contains("USB-C Charger"));
        scrollDown(list(activity, 1000));
        waitForRows(activity, 7);
        assertTrue(texts(list(activity, 4000)).contains("Bluetooth Speaker"));

        // Tapping the heart of the first row unlikes it, and its row leaves the list.
        list(activity, 1000).getChildAt(0).findViewById(R.id.imgHeart).performClick();
        waitForRows(activity, 6);
        assertFalse(texts(list(activity, 4000)).contains("USB-C Charger"));

        // The next product takes the first row and opens the product detail screen.
        list(activity, 1000).findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> currentFragment(activity) instanceof ProductDetailFragment);
        assertEquals("Phone Case", ((Product) currentFragment(activity).getArguments().getParcelable("product")).getName());
    }

    /** Rows of each list bound anew to a shop or a product with no place, pictures or logo show none of the last one's. */
    @Test
    public void rowsReboundToBareShopsAndProductsShowNothingOld() throws Exception {
        PortalActivity activity = openPortal("100001", "pass1001");
        // The second shop, parsed from empty JSON, has no place, pictures or logo. The first is
        // the session shop.
        List<Shop> shops = Arrays.asList(MyApplication.getInstance().getShop(), Shop.parse(new JSONObject()));
        // The first product has a picture, a shop logo and a district. The second has only an
        // empty shop.
        List<Product> products = Arrays.asList(Product.parse(new JSONObject(
                "{images: [{medium: 'm'}], shop: {profile_image: {small: 's'}}, district: {name_th: 'D', name_en: 'D'}, province: {}}")),
                Product.parse(new JSONObject("{shop: {}}")));
        ShopInfoAdapter favShops = new ShopInfoAdapter(activity, shops.get(0), ShopInfoAdapter.FEED_TYPE_FAVORITE_SHOP, null, null);
        favShops.setFavShops(shops);
        ShopInfoAdapter favProducts = new ShopInfoAdapter(activity, shops.get(0), ShopInfoAdapter.FEED_TYPE_FAVORITE_PRODUCT, null, null);
        favProducts.setFavProducts(products);
        // Each row is bound to the full item first and then to the bare one.
        View productRow = boundRow(new FavoriteProductAdapter(activity, products, null), activity, 0, 1);
        // The ShopInfoAdapter rows use positions 1 and 2 rather than 0 and 1, because their
        // position 0 is the header row (as in openFavourites).
        for (View row : new View[]{boundRow(new FavoriteShopAdapter(activity, shops, null), activity, 0, 1),
                boundRow(new ShopByTypeAdapter(activity, shops, null), activity, 0, 1), boundRow(favShops, activity, 1, 2),
                productRow, boundRow(favProducts, activity, 1, 2)}) {
            // After the second bind every address label is empty, not left over from the first
            // item.
            assertEquals("", ((TextView) row.findViewById(R.id.lblAddress)).getText().toString());
        }
        assertNull(shownBitmap(productRow, R.id.imgLogo));
        assertNull(shownBitmap(productRow, R.id.imgItem));
    }
}
