/*
 * Exercises the shop screen. Its RecyclerView holds a header row at position 0, with follow,
 * setting and add-product buttons and a button bar. The rows under the header change with the bar:
 * products, detail, videos with news, or posts. Tests reach another member's shop through Search's
 * shop types, or the member's own shop through the Me tab, and lay out the window 4000 pixels tall
 * before each read. Bar buttons are pressed at the positions the bar adapter exposes, with their
 * labels checked. Other tests bind FeedAdapter directly, leave a shop at once while its loads
 * fail, and edit a post through PostPromoteFragment, confirming it by the feed service.
 */
package th.co.calvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.imaginativeworld.whynotimagecarousel.ImageCarousel;
import org.imaginativeworld.whynotimagecarousel.model.CarouselItem;
import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import th.co.calvino.adapter.FeedAdapter;
import th.co.calvino.adapter.ShopInfoAdapter;
import th.co.calvino.adapter.ShopInfoButtonAdapter;
import th.co.calvino.app.MyApplication;
import th.co.calvino.fragment.AddProductFragment;
import th.co.calvino.fragment.ChatRoomFragment;
import th.co.calvino.fragment.PostPromoteFragment;
import th.co.calvino.fragment.SearchFragment;
import th.co.calvino.fragment.SettingFragment;
import th.co.calvino.fragment.ShopInfoFragment;
import th.co.calvino.model.Feed;
import th.co.calvino.model.Member;
import th.co.calvino.model.News;
import th.co.calvino.model.ServiceError;

public class ShopInfoFragmentTest extends AppTestBase {

    private static RecyclerView list(PortalActivity activity) {
        // Waits once, then lays the window out tall enough that the header and the rows under it
        // bind together. It runs before every read, because rows change after each click or load.
        waitFor(() -> true);
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        return currentFragment(activity).getView().findViewById(R.id.recyclerView);
    }

    private static View header(PortalActivity activity) {
        return list(activity).findViewHolderForAdapterPosition(0).itemView;
    }

    /** The button at this place of the shop's button bar, checked by its label. */
    private static View button(PortalActivity activity, int position, int label) {
        // Takes the bar's child at this index and checks its label. A button that is not where the
        // adapter's BTN_ value says fails here, instead of being clicked by mistake.
        View button = ((RecyclerView) header(activity).findViewById(R.id.recyclerButtonView)).getChildAt(position);
        assertEquals(activity.getString(label), texts(button).trim());
        return button;
    }

    private static ShopInfoButtonAdapter bar(PortalActivity activity) {
        return (ShopInfoButtonAdapter) ((RecyclerView) header(activity).findViewById(R.id.recyclerButtonView)).getAdapter();
    }

    private static int drawable(View view, int id) {
        // This is the resource id the image's drawable was created from, which is how the icon
        // states are compared.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Member 100001 opens Anan Gadgets (member 100003's shop) from the Search tab's shop types. */
    private static PortalActivity openAnanGadgets() {
        PortalActivity activity = openPortal("100001", "pass1001");
        activity.changeTabToID(R.id.itemSearch);
        waitFor(() -> currentFragment(activity) instanceof SearchFragment);
        activity.findViewById(R.id.viewFilterShopType).performClick();
        // Position 2 of the shop type list. From here list() reads the next screen's RecyclerView,
        // which may not have an adapter yet, hence the null check below.
        list(activity).findViewHolderForAdapterPosition(2).itemView.performClick();
        waitFor(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == 1);
        list(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> currentFragment(activity) instanceof ShopInfoFragment);
        // The shop screen is ready once it holds 5 items: the header and the rows under it.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 5);
        return activity;
    }

    @Test
    public void anotherMembersShopShowsHeaderProductsDetailAndVideos() throws Exception {
        PortalActivity activity = openAnanGadgets();
        View header = header(activity);
        String shown = texts(header);
        for (String text : new String[]{"Anan Gadgets", "Phones and audio from Chiang Mai.", "Anan Chaiyo", "100003", "Electronics"}) {
            assertTrue(text, shown.contains(text));
        }
        // This shop shows the disabled status icon, and the carousel holds exactly one picture,
        // its cover.
        assertEquals(R.drawable.icon_shop_disable, drawable(header, R.id.btnShopStatus));
        List<?> pictures = ((ImageCarousel) header.findViewById(R.id.carousel)).getData();
        assertEquals(1, pictures.size());
        assertTrue(((CarouselItem) pictures.get(0)).getImageUrl().endsWith("shop_3_cover.png"));
        assertTrue(texts(list(activity)).contains("1,200"));

        // Detail puts the shop's detail text into row 1.
        button(activity, bar(activity).BTN_DETAIL, R.string.detail).performClick();
        assertTrue(texts(list(activity).findViewHolderForAdapterPosition(1).itemView).contains("Shipping by post."));

        // A bar built meanwhile for the member's own shop moves none of this bar's buttons.
        String buttons = texts(header(activity).findViewById(R.id.recyclerButtonView));
        // The bar is redrawn and its BTN_ positions are read again from the live bar, so the
        // labels must match those taken before the other bar was built.
        new ShopInfoButtonAdapter(activity, MyApplication.getInstance().getShop(), null);
        bar(activity).notifyDataSetChanged();
        assertEquals(buttons, texts(header(activity).findViewById(R.id.recyclerButtonView)));

        button(activity, bar(activity).BTN_ECOSYSTEM, R.string.clip_video).performClick();
        // The video view holds 4 items: the header and three rows.
        assertEquals(4, list(activity).getAdapter().getItemCount());
        // Company news handed in follows the videos under its header.
        ShopInfoAdapter adapter = (ShopInfoAdapter) list(activity).getAdapter();
        // Handed-in news is appended after the videos. Its header text and the topic come out on
        // neighbouring lines.
        adapter.setNewsList(Arrays.asList(News.parse(new JSONObject("{topic: 'Fair', image: {medium: 'm'}}"))));
        assertTrue(texts(list(activity)).contains(activity.getString(R.string.company_news) + "\nFair"));
        // Row 1 is the first video, and clicking it opens its address in an ACTION_VIEW intent.
        list(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://videos.example.com/watch/intro-points", video.getDataString());

        // The shop button brings the product rows back.
        button(activity, bar(activity).BTN_SHOP, R.string.shop).performClick();
        assertTrue(texts(list(activity)).contains("1,200"));

        // The feed type set and a post with no shop or picture handed in, as setFeedType asks: no
        // product row is reused for it.
        adapter.setFeedType(ShopInfoAdapter.FEED_TYPE_POST);
        adapter.setFeeds(Arrays.asList(Feed.parse(new JSONObject("{topic: 'Bare post'}"))));
        assertTrue(texts(list(activity)).contains("Bare post"));
    }

    @Test
    public void followUnfollowCallAndChat() {
        PortalActivity activity = openAnanGadgets();
        assertEquals(R.drawable.icon_unfollow, drawable(header(activity), R.id.btnFollow));
        header(activity).findViewById(R.id.btnFollow).performClick();
        waitFor(() -> drawable(header(activity), R.id.btnFollow) == R.drawable.icon_follow);
        header(activity).findViewById(R.id.btnFollow).performClick();
        waitFor(() -> drawable(header(activity), R.id.btnFollow) == R.drawable.icon_unfollow);

        button(activity, bar(activity).BTN_CALL, R.string.contact).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0810000003", dial.getDataString());

        button(activity, bar(activity).BTN_CHAT, R.string.chat).performClick();
        waitFor(() -> currentFragment(activity) instanceof ChatRoomFragment);
        assertEquals("10000000-0000-4000-8000-000000000003",
                ((Member) currentFragment(activity).getArguments().getParcelable("dest_member")).getUuid());
    }

    /** FeedAdapter: a row bound anew to a post with no shop or picture; a picture saved from the zoom view. */
    @Test
    public void feedRowsShowBarePostsAndSavePicturesWhole() throws Exception {
        PortalActivity activity = openPortal("100001", "pass1001");
        // The first feed has a picture and an empty shop; the second has neither. The row ends
        // bound to the second, so nothing may be left over from the first.
        View row = boundRow(new FeedAdapter(activity, Arrays.asList(Feed.parse(new JSONObject("{images: [{medium: 'm'}], shop: {}}")),
                Feed.parse(new JSONObject("{topic: 'Bare post'}"))), null), activity, 0, 1);
        assertEquals("Bare post", ((TextView) row.findViewById(R.id.lblTopic)).getText().toString());
        assertNull(shownBitmap(row, R.id.imgPicture));

        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ((ImageView) row.findViewById(R.id.imgPicture)).setImageBitmap(bitmap);
        // A long click on the picture writes it to the app's external files under ImageViewZoom,
        // as a name of digits ending in .jpg.
        row.findViewById(R.id.imgPicture).performLongClick();
        File[] saved = activity.getExternalFilesDir("ImageViewZoom").listFiles();
        assertTrue(saved[0].getName(), saved.length == 1 && saved[0].getName().matches("\\d+\\.jpg"));
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, whole);
        // The byte length must equal that of a quality-100 JPEG of the same 8 by 8 bitmap.
        assertEquals(whole.size(), saved[0].length());
    }

    @Test
    public void ownShopOpensSettingsAndAddProduct() {
        PortalActivity activity = openPortal("100001", "pass1001");
        activity.changeTabToID(R.id.itemMe);
        waitFor(() -> currentFragment(activity) instanceof ShopInfoFragment);
        // On the own shop the follow button is gone, while setting and add product lead to their
        // screens.
        assertEquals(View.GONE, header(activity).findViewById(R.id.btnFollow).getVisibility());
        header(activity).findViewById(R.id.btnSetting).performClick();
        waitFor(() -> currentFragment(activity) instanceof SettingFragment);
        activity.onBackPressed();
        waitFor(() -> currentFragment(activity) instanceof ShopInfoFragment);
        header(activity).findViewById(R.id.btnAddProduct).performClick();
        waitFor(() -> currentFragment(activity) instanceof AddProductFragment);
    }

    /** The shop's loads fail after the member has left it for Home: nothing is shown for them. */
    @Test
    public void failedLoadsOfALeftShopAreDropped() {
        PortalActivity activity = openPortal("100001", "pass1001");
        RecyclerView feed = currentFragment(activity).getView().findViewById(R.id.recyclerView);
        // The Home feed shows its 2 items before the server is stopped, so every later request
        // fails.
        waitFor(() -> feed.getAdapter().getItemCount() == 2);
        server.stop();
        server = null;
        activity.changeTabToID(R.id.itemMe);
        // Runs the tab change at once, so ShopInfoFragment is current and starts its loads before
        // Home replaces it.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(currentFragment(activity) instanceof ShopInfoFragment);
        activity.changeTabToID(R.id.itemHome);
        activity.getSupportFragmentManager().executePendingTransactions();
        // After pending work settles, no cannot-load message may be showing.
        settle();
        assertFalse(dialogText().contains(activity.getString(R.string.cannot_load)));
    }

    /**
     * The post button, the post's edit button, PostPromoteFragment, a new topic and picture, save,
     * and the shop screen showing the edited post.
     */
    @Test
    public void postEditedAndHandedBack() throws Exception {
        PortalActivity activity = openPortal("100001", "pass1001");
        activity.changeTabToID(R.id.itemMe);
        waitFor(() -> currentFragment(activity) instanceof ShopInfoFragment);
        ShopInfoFragment shopScreen = (ShopInfoFragment) currentFragment(activity);
        button(activity, bar(activity).BTN_POST, R.string.post).performClick();
        // After the post button the list holds 3 items, and the post under test sits at position
        // 2.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 3);
        assertTrue(texts(list(activity)).contains("New coffee from Doi Chang this week"));

        // Back from the post's editor unsaved: the posts are fetched again, each listed once.
        list(activity).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btnSetting).performClick();
        waitFor(() -> currentFragment(activity) instanceof PostPromoteFragment);
        activity.onBackPressed();
        // The same fragment instance comes back, not a new one, and after its refetch it still
        // counts 3 items.
        waitFor(() -> currentFragment(activity) == shopScreen);
        settle();
        assertEquals(3, list(activity).getAdapter().getItemCount());

        list(activity).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btnSetting).performClick();
        waitFor(() -> currentFragment(activity) instanceof PostPromoteFragment);
        EditText topic = activity.findViewById(R.id.txtTopic);
        assertEquals("New coffee from Doi Chang this week", topic.getText().toString());
        topic.setText("Fresh beans every Monday");

        // Writes an 8 by 8 PNG to MyApplication's post cache image path, so a picture file is
        // there when the pick result comes back carrying no data.
        try (FileOutputStream out = new FileOutputStream(MyApplication.getInstance().getPostCacheImage())) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Read permission is granted first; the change-picture button must then start an
        // ACTION_PICK for a result.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.btnChangePicture).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);

        activity.findViewById(R.id.btnSave).performClick();
        waitFor(() -> currentFragment(activity) == shopScreen);
        // Saving returns to the shop screen and leaves the edited feed in its arguments under
        // "edit_feed".
        assertTrue(shopScreen.getArguments().containsKey("edit_feed"));
        waitFor(() -> texts(list(activity)).contains("Fresh beans every Monday"));
        assertFalse(texts(list(activity)).contains("New coffee from Doi Chang this week"));

        // Holds either the feed list or the error. The cast below fails the test if an error
        // arrived.
        final Object[] feeds = new Object[1];
        Feed.getListByShop(activity, "20000000-0000-4000-8000-000000000001", null, new Feed.OnGetFeedsListener() {
            @Override
            public void onResponse(List<Feed> list) {
                feeds[0] = list;
            }

            @Override
            public void onError(ServiceError e) {
                feeds[0] = e;
            }
        });
        waitFor(() -> feeds[0] != null);
        // Item 1 of the shop's feeds is the edited post. It has the new topic, and its picture no
        // longer points at the seeded post_1.png.
        Feed edited = ((List<Feed>) feeds[0]).get(1);
        assertEquals("Fresh beans every Monday", edited.getTopic());
        assertFalse(edited.getImages().get(0).getMedium().endsWith("post_1.png"));
    }
}
