/*
 * Exercises the product detail screen in two roles. For another shop's product it covers save,
 * chat, point transfer and shop type; for the member's own product it covers disable, enable, edit
 * and delete. It also covers sharing to the home feed and the image viewer. Every screen is
 * reached through the UI, by tapping a feed row or searching, and each step waits for the next
 * fragment and calls settle before reading it. laidOut sizes a list to 1080 by 2000 so its rows
 * exist; view and icon read the current fragment's views and the resource a drawable came from.
 */
package th.co.calvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import th.co.calvino.fragment.AddProductFragment;
import th.co.calvino.fragment.ChatRoomFragment;
import th.co.calvino.fragment.HomeProductFeedFragment;
import th.co.calvino.fragment.PointTransferFragment;
import th.co.calvino.fragment.ProductDetailFragment;
import th.co.calvino.fragment.ProductListFragment;
import th.co.calvino.fragment.ShopByTypeFragment;
import th.co.calvino.model.Product;
import th.co.calvino.model.ServiceError;

public class ProductDetailFragmentTest extends AppTestBase {

    private static RecyclerView laidOut(View root, int id) {
        RecyclerView list = root.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        // The list is returned already measured and laid out; without that a RecyclerView has no
        // children or view holders to click.
        return list;
    }

    /** Member 100001 opens a product of the Home feed: 0 is Suda's Cotton Shirt, 1 his own Banana Chips. */
    private static PortalActivity openFromFeed(int position) {
        PortalActivity activity = openPortal("100001", "pass1001");
        // The list is laid out inside the wait condition, so once the count reaches two the row at
        // the requested position already exists.
        waitFor(() -> laidOut(currentFragment(activity).getView(), R.id.recyclerView).getAdapter().getItemCount() == 2);
        laidOut(currentFragment(activity).getView(), R.id.recyclerView).findViewHolderForAdapterPosition(position).itemView.performClick();
        waitFor(() -> currentFragment(activity) instanceof ProductDetailFragment);
        settle();
        return activity;
    }

    private static View view(PortalActivity activity, int id) {
        return currentFragment(activity).getView().findViewById(id);
    }

    private static int icon(PortalActivity activity, int id) {
        return shadowOf(((ImageView) view(activity, id)).getDrawable()).getCreatedFromResId();
    }

    private static void back(PortalActivity activity) {
        activity.onBackPressed();
        // back expects to land on ProductDetailFragment again, and it settles before the caller
        // reads any icons.
        waitFor(() -> currentFragment(activity) instanceof ProductDetailFragment && currentFragment(activity).getView() != null);
        settle();
    }

    @Test
    public void otherShopsProductSavesAndOpensChatTransferAndShopType() {
        PortalActivity activity = openFromFeed(0);
        // The edit icon is hidden for another shop's product.
        assertEquals(View.GONE, view(activity, R.id.imgEdit).getVisibility());
        // Save toggles between the unsave and save icons, and each change is waited for before the
        // next click.
        assertEquals(R.drawable.icon_unsave_product, icon(activity, R.id.imgSave));
        view(activity, R.id.imgSave).performClick();
        waitFor(() -> icon(activity, R.id.imgSave) == R.drawable.icon_save_product);
        view(activity, R.id.imgSave).performClick();
        waitFor(() -> icon(activity, R.id.imgSave) == R.drawable.icon_unsave_product);

        view(activity, R.id.btnChat).performClick();
        waitFor(() -> currentFragment(activity) instanceof ChatRoomFragment);
        back(activity);

        view(activity, R.id.btnTransfer).performClick();
        waitFor(() -> currentFragment(activity) instanceof PointTransferFragment);
        // The transfer screen is left through its own back image rather than the system back. The
        // detail view is then waited for and settled the same way back() does.
        view(activity, R.id.imgBack).performClick();
        waitFor(() -> currentFragment(activity) instanceof ProductDetailFragment && currentFragment(activity).getView() != null);
        settle();

        // The shop type button lists the started shops of the product's type only (Fashion).
        view(activity, R.id.viewShopCategory).performClick();
        waitFor(() -> currentFragment(activity) instanceof ShopByTypeFragment);
        settle();
        RecyclerView shops = laidOut(currentFragment(activity).getView(), R.id.recyclerView);
        assertEquals(1, shops.getAdapter().getItemCount());
        assertTrue(texts(shops).contains("Suda Style"));
    }

    @Test
    public void ownProductDisablesEnablesEditsAndDeletes() {
        PortalActivity activity = openFromFeed(1);
        // The uuid is read from the fragment's "product" argument before the delete, for the
        // server check at the end.
        String uuid = ((Product) currentFragment(activity).getArguments().getParcelable("product")).getUuid();
        // The enable/disable button starts as btn_disable_product and turns into
        // btn_enable_product once the product is disabled.
        assertEquals(R.drawable.btn_disable_product, icon(activity, R.id.btnEnableDisable));

        // Disable is preselected in the dialog.
        view(activity, R.id.btnEnableDisable).performClick();
        // Because disable is preselected, btnSave alone disables the product. Enabling it again
        // goes through the dialog's btnConfirm instead.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnSave).performClick();
        waitFor(() -> icon(activity, R.id.btnEnableDisable) == R.drawable.btn_enable_product);
        view(activity, R.id.btnEnableDisable).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> icon(activity, R.id.btnEnableDisable) == R.drawable.btn_disable_product);

        view(activity, R.id.imgEdit).performClick();
        waitFor(() -> currentFragment(activity) instanceof AddProductFragment && currentFragment(activity).getView() != null);
        assertEquals("Banana Chips", ((EditText) view(activity, R.id.txtName)).getText().toString());
        back(activity);

        view(activity, R.id.btnEnableDisable).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioGroup) dialog.findViewById(R.id.rdoGroup)).check(R.id.rdoButtonDelete);
        // With the delete radio button checked, the same dialog's btnSave deletes the product.
        dialog.findViewById(R.id.btnSave).performClick();
        waitFor(() -> dialogText().contains(activity.getString(R.string.success_delete_product)));
        clickDialogButton(activity.getString(R.string.ok));
        // Dismissing the success dialog returns to the home feed.
        waitFor(() -> currentFragment(activity) instanceof HomeProductFeedFragment);

        // A one-element array, because the anonymous listener can only assign through an
        // effectively final reference.
        final ServiceError[] error = new ServiceError[1];
        Product.getInfo(activity, uuid, new Product.OnGetProductInfoListener() {
            @Override
            public void onResponse(Product product) {
            }

            @Override
            public void onError(ServiceError e) {
                error[0] = e;
            }
        });
        waitFor(() -> error[0] != null);
        // Reading the deleted product must fail with error status 1004. onResponse is left empty,
        // so only an error ends the wait.
        assertEquals(1004, error[0].getErrorStatus());
    }

    /** Drip Coffee Set (two pictures, not in the feed yet), found through the Search tab's box. */
    private static PortalActivity openDripCoffee() {
        PortalActivity activity = openPortal("100001", "pass1001");
        activity.changeTabToID(R.id.itemSearch);
        waitFor(() -> currentFragment(activity).getView() != null);
        ((EditText) view(activity, R.id.txtFilter)).setText("Drip");
        // The search for "Drip" must open a product list. getChildAt(0) then clicks the first
        // laid-out row.
        view(activity, R.id.btnFilter).performClick();
        waitFor(() -> currentFragment(activity) instanceof ProductListFragment);
        settle();
        laidOut(currentFragment(activity).getView(), R.id.recyclerView).getChildAt(0).performClick();
        waitFor(() -> currentFragment(activity) instanceof ProductDetailFragment);
        settle();
        return activity;
    }

    @Test
    public void sharedProductShowsFirstOnHomeTab() {
        PortalActivity activity = openDripCoffee();
        view(activity, R.id.imgShare).performClick();
        // Sharing goes through a dialog whose btnOK confirms; the already-shared message must
        // appear before it is dismissed.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnOK).performClick();
        waitFor(() -> dialogText().contains(activity.getString(R.string.already_shared_to_feed)));
        clickDialogButton(activity.getString(R.string.ok));

        waitFor(() -> currentFragment(activity) instanceof HomeProductFeedFragment && currentFragment(activity).getView() != null);
        settle();
        RecyclerView feed = laidOut(currentFragment(activity).getView(), R.id.recyclerView);
        // The feed now holds three products, the two it had plus the shared one, and the shared
        // product is first.
        assertEquals(3, feed.getAdapter().getItemCount());
        assertTrue(texts(feed.findViewHolderForAdapterPosition(0).itemView).contains("Drip Coffee Set"));

        activity.changeTabToID(R.id.itemPoint);
        waitFor(() -> currentFragment(activity) instanceof PointTransferFragment);
        // Leaving the home tab and returning must still show the shared product first.
        activity.changeTabToID(R.id.itemHome);
        waitFor(() -> currentFragment(activity) instanceof HomeProductFeedFragment && currentFragment(activity).getView() != null);
        settle();
        RecyclerView again = laidOut(currentFragment(activity).getView(), R.id.recyclerView);
        assertTrue(texts(again.findViewHolderForAdapterPosition(0).itemView).contains("Drip Coffee Set"));
    }

    @Test
    public void carouselOpensViewerWithEveryImage() {
        PortalActivity activity = openDripCoffee();
        // The carousel's first child is its RecyclerView of pages. Laying it out at 1080 by 800
        // creates the page views, so page 0 can be clicked.
        RecyclerView pages = (RecyclerView) ((ViewGroup) view(activity, R.id.carousel)).getChildAt(0);
        pages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        pages.layout(0, 0, 1080, 800);
        pages.getChildAt(0).performClick();

        // Under Robolectric a started activity is only recorded, so the intent is read from the
        // shadow and the viewer is built from it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageListViewerActivity.class.getName(), intent.getComponent().getClassName());
        ImageListViewerActivity viewer = Robolectric.buildActivity(ImageListViewerActivity.class, intent).setup().get();
        LinearLayout images = viewer.findViewById(R.id.layoutImages);
        // The viewer holds one image view per picture, two for this product.
        assertEquals(2, images.getChildCount());
        // Picasso hands its results over in batches 200 ms apart: the clock has to move on.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return ((ImageView) images.getChildAt(0)).getDrawable() != null
                    && ((ImageView) images.getChildAt(1)).getDrawable() != null;
        });
        // Close must finish the viewer.
        viewer.findViewById(R.id.btnClose).performClick();
        assertTrue(viewer.isFinishing());
    }
}
