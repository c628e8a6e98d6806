/*
 * Two tests of the shop location screen. The first signs in as member 100001 and reaches the
 * screen from the Me tab header, its settings button and Settings' shop location button; it checks
 * that confirming gives a message. The second calls the model directly and checks that the
 * position sent by Member.updateShopLocation comes back in the reply and in a later Shop.info
 * read.
 */
package th.co.calvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import th.co.calvino.app.MyApplication;
import th.co.calvino.fragment.SettingFragment;
import th.co.calvino.fragment.ShopInfoFragment;
import th.co.calvino.fragment.ShopLocationFragment;
import th.co.calvino.model.Member;
import th.co.calvino.model.ServiceError;
import th.co.calvino.model.Shop;

public class ShopLocationFragmentTest extends AppTestBase {

    @Test
    public void confirmWithoutMarkerShowsMessage() {
        PortalActivity activity = openPortal("100001", "pass1001");
        activity.changeTabToID(R.id.itemMe);
        waitFor(() -> currentFragment(activity) instanceof ShopInfoFragment);
        RecyclerView list = currentFragment(activity).getView().findViewById(R.id.recyclerView);
        // The list is laid out by hand so the header row at position 0, which holds the settings
        // button, exists.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnSetting).performClick();
        waitFor(() -> currentFragment(activity) instanceof SettingFragment);
        currentFragment(activity).getView().findViewById(R.id.btnShopLocation).performClick();
        waitFor(() -> currentFragment(activity) instanceof ShopLocationFragment);

        // Confirm is pressed with no position chosen, and the dialog is checked right away,
        // without waiting.
        currentFragment(activity).getView().findViewById(R.id.btnConfirm).performClick();
        assertTrue(dialogText().contains(activity.getString(R.string.please_specific_location)));
    }

    @Test
    public void updateShopLocationSavesPosition() {
        signIn("100004", "pass1004");
        // One listener serves both calls. The first reply fills slot 0 and the second fills slot
        // 1. Errors are stored too, so the Shop cast in the loop fails on them.
        Object[] result = new Object[2];
        Shop.OnGetShopInfoListener listener = new Shop.OnGetShopInfoListener() {
            @Override
            public void onResponse(Shop shop) {
                result[result[0] == null ? 0 : 1] = shop;
            }

            @Override
            public void onError(ServiceError e) {
                result[result[0] == null ? 0 : 1] = e;
            }
        };
        Member.updateShopLocation(MyApplication.getInstance(), 13.75, 100.5, listener);
        waitFor(() -> result[0] != null);
        // Re-reading the shop by uuid checks the saved values, not only the update's reply.
        Shop.info(MyApplication.getInstance(), MyApplication.getInstance().getShop().getUuid(), listener);
        waitFor(() -> result[1] != null);
        for (Object shop : result) {
            // Latitude and longitude come back as strings, so they are parsed and compared within
            // 1e-9.
            assertEquals(13.75, Double.parseDouble(((Shop) shop).getLatitude()), 1e-9);
            assertEquals(100.5, Double.parseDouble(((Shop) shop).getLongitude()), 1e-9);
        }
    }
}
