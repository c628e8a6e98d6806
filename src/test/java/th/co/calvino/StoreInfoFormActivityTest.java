/*
 * Signs in as member 100004, opens the shop form in edit mode and checks that it is filled from
 * the session shop. Saving a new name and detail must update the session shop, mark it started
 * (is_start 1) and open PortalActivity, whose Me tab then shows ShopInfoFragment.
 */
package th.co.calvino;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import th.co.calvino.app.MyApplication;
import th.co.calvino.fragment.ShopInfoFragment;

public class StoreInfoFormActivityTest extends AppTestBase {

    @Test
    public void shopFormSavedUpdatesSessionShopAndFinishes() {
        signIn("100004", "pass1004");
        // The edit_mode extra makes the form fill from the session shop, as the name check below
        // shows.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreInfoFormActivity.class).putExtra("edit_mode", true);
        StoreInfoFormActivity activity = Robolectric.buildActivity(StoreInfoFormActivity.class, intent).setup().get();
        EditText name = activity.findViewById(R.id.txtName);
        assertEquals("Malee Shop", name.getText().toString());
        name.setText("Malee Bakery");
        ((EditText) activity.findViewById(R.id.txtDetail)).setText("Fresh bread");
        activity.findViewById(R.id.btnSave).performClick();
        waitFor(activity::isFinishing);
        assertEquals("Malee Bakery", MyApplication.getInstance().getShop().getName());
        assertEquals("Fresh bread", MyApplication.getInstance().getShop().getDetail());
        assertEquals(1, MyApplication.getInstance().getShop().getIs_start());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PortalActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is run so the Me tab can be checked. ShopStartFragmentTest shows that
        // before saving, this member lands on ShopStartFragment instead.
        PortalActivity portal = Robolectric.buildActivity(PortalActivity.class, next).setup().get();
        portal.changeTabToID(R.id.itemMe);
        waitFor(() -> currentFragment(portal) instanceof ShopInfoFragment);
    }
}
