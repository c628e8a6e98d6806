/*
 * Drives the product screens end to end. Each test signs in with openPortal, reaches the
 * add-product form from the shop screen or the edit form from a listed product, fills fields and
 * saves, then checks the stored product through Product.getList. Screens are reached by clicking
 * views and polling with waitFor, since fragment changes and server replies arrive asynchronously.
 * The helpers force a layout pass so list rows can be found and clicked, and find turns the
 * callback-based list call into a value the test can assert on.
 */
package th.co.calvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import th.co.calvino.app.MyApplication;
import th.co.calvino.fragment.AddProductFragment;
import th.co.calvino.fragment.ProductDetailFragment;
import th.co.calvino.fragment.ShopInfoFragment;
import th.co.calvino.model.Product;
import th.co.calvino.model.ServiceError;

public class AddProductFragmentTest extends AppTestBase {

    /**
     * Measures and lays out the current fragment's recyclerView at a fixed 1080 by 2000 size. A
     * RecyclerView creates its row views only during layout, so without this pass findViewById and
     * findViewHolderForAdapterPosition would find no rows. Calling it on every poll lets rows
     * appear once adapter data arrives.
     */
    private static RecyclerView laidOut(PortalActivity activity) {
        RecyclerView list = currentFragment(activity).getView().findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        return list;
    }

    /**
     * Looks in whichever fragment is current at call time, so the same id can resolve to a
     * different screen's view after navigation.
     */
    private static View view(PortalActivity activity, int id) {
        return currentFragment(activity).getView().findViewById(id);
    }

    /** The products the server lists for a search text. */
    private static List<Product> find(String text) {
        // A one-element array lets the anonymous callback store its answer, since it can only
        // capture effectively final locals.
        final Object[] result = new Object[1];
        // The search text is sent as the filter, with category "" and no last uuid.
        Product.getList(MyApplication.getInstance(), "", text, null, new Product.OnGetProductsListener() {
            @Override
            public void onResponse(List<Product> products) {
                result[0] = products;
            }

            @Override
            public void onError(ServiceError e) {
                // Storing the error also makes result[0] non-null, so the wait below ends on
                // failure as well as on success.
                result[0] = e;
            }
        });
        waitFor(() -> result[0] != null);
        return (List<Product>) result[0];
    }

    @Test
    public void productAddedWithPictureFromShopScreen() throws Exception {
        PortalActivity activity = openPortal("100001", "pass1001");
        activity.changeTabToID(R.id.itemMe);
        // Waits until the shop screen is current and its add button has been laid out as a row of
        // the list.
        waitFor(() -> currentFragment(activity) instanceof ShopInfoFragment
                && laidOut(activity).findViewById(R.id.btnAddProduct) != null);
        laidOut(activity).findViewById(R.id.btnAddProduct).performClick();
        waitFor(() -> currentFragment(activity) instanceof AddProductFragment && currentFragment(activity).getView() != null);

        // Nothing filled in: refused before anything is sent.
        view(activity, R.id.btnSave).performClick();
        // Saving with no fields filled shows the fill-all message, and the dialog is dismissed
        // before continuing.
        assertTrue(dialogText().contains(activity.getString(R.string.add_product_please_fill_all)));
        clickDialogButton(activity.getString(R.string.ok));

        ((EditText) view(activity, R.id.txtName)).setText("Mango Sticky Rice");
        ((EditText) view(activity, R.id.txtDetail)).setText("Sweet mango with sticky rice.");
        ((EditText) view(activity, R.id.txtPoint)).setText("180");
        ((Spinner) view(activity, R.id.spinnerCategory)).setSelection(0);
        // The gallery answers with the camera file PortalActivity reads when no data comes back.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png",
                new File(MyApplication.getInstance().getPostCacheImage()));
        // Simulates the gallery returning with no data right after writing an 8 by 8 PNG to the
        // cache path, so one picture is added to the form.
        activity.onActivityResult(PortalActivity.ACTIVITY_REQUEST_OPEN_GALLERY_REQUEST, Activity.RESULT_OK, null);
        assertEquals(1, ((LinearLayout) view(activity, R.id.layoutPictures)).getChildCount());

        // Captured before saving because afterwards view() would search the shop screen instead of
        // this form.
        TextView progress = (TextView) view(activity, R.id.lblUpload);
        view(activity, R.id.btnSave).performClick();
        waitFor(() -> currentFragment(activity) instanceof ShopInfoFragment);
        // The label of the form that was left must keep its final text, formatted with the
        // arguments 1, 1 and 100.
        assertEquals(activity.getString(R.string.add_product_uploading_progress, 1, 1, 100), progress.getText().toString());

        List<Product> found = find("Mango Sticky Rice");
        // Exactly one stored product matches the name. It must carry the entered point, the
        // category at spinner index 0 and the one picture.
        assertEquals(1, found.size());
        assertEquals(180, found.get(0).getPoint());
        assertEquals("50000000-0000-4000-8000-000000000004", found.get(0).getCategory_uuid());
        assertEquals(1, found.get(0).getImages().size());
    }

    @Test
    public void productEditedFromItsDetail() {
        PortalActivity activity = openPortal("100001", "pass1001");
        // Waits for two rows in the home list, then opens the product at position 1.
        waitFor(() -> laidOut(activity).getAdapter().getItemCount() == 2);
        laidOut(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> currentFragment(activity) instanceof ProductDetailFragment && currentFragment(activity).getView() != null);
        view(activity, R.id.imgEdit).performClick();
        waitFor(() -> currentFragment(activity) instanceof AddProductFragment && currentFragment(activity).getView() != null);
        // The edit form is prefilled with the stored point of 120.
        assertEquals("120", ((EditText) view(activity, R.id.txtPoint)).getText().toString());

        ((EditText) view(activity, R.id.txtPoint)).setText("135");
        view(activity, R.id.btnSave).performClick();
        waitFor(() -> currentFragment(activity) instanceof ProductDetailFragment && currentFragment(activity).getView() != null);
        // The detail screen reloads asynchronously, so the test polls until its point label shows
        // the new value.
        waitFor(() -> "135".contentEquals(((TextView) view(activity, R.id.lblPoint)).getText()));
        Product chips = find("Banana Chips").get(0);
        assertEquals(135, chips.getPoint());
        // Changing only the point must leave the product's single existing image in place.
        assertEquals(1, chips.getImages().size());
    }
}
