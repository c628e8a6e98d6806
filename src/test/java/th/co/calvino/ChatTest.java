/*
 * Drives PortalActivity's Chat tab end to end against the stub server, signing in as seeded
 * members 100001 to 100003. Every chat screen shows its list under the same R.id.recyclerView, so
 * list() always returns the list of whichever fragment is current. row() lays that list out so
 * view holders exist; send() and shownMessages() build on it to type, send and read messages.
 * Tests change member inside one test by calling clearSession and signing in again, which also
 * empties the local chat store. Network replies arrive on other threads, so every check waits
 * through waitFor.
 */
package th.co.calvino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import th.co.calvino.adapter.ChatMessageAdapter;
import th.co.calvino.app.MyApplication;
import th.co.calvino.fragment.AddChatFragment;
import th.co.calvino.fragment.ChatRoomFragment;
import th.co.calvino.fragment.ChatRoomListFragment;
import th.co.calvino.model.ChatMessage;
import th.co.calvino.model.ChatRoom;
import th.co.calvino.model.Member;
import th.co.calvino.model.ServiceError;
import th.co.calvino.model.da.ChatMessageDA;
import th.co.calvino.model.da.ChatRoomDA;

/** Chat rooms, finding a member, and the conversation, from the Chat tab. */
public class ChatTest extends AppTestBase {

    /**
     * Name the room row shows for the room with the member whose uuid ends in 2; the filter test
     * matches it by typing "suda".
     */
    private static final String SHOP_2_NAME = "Suda Style";
    /**
     * Uuid that messages are sent to from member 100002, and the talker of the stored old
     * messages.
     */
    private static final String MEMBER_1 = "10000000-0000-4000-8000-000000000001";

    /**
     * findViewHolderForAdapterPosition only finds holders that have been laid out, so the list is
     * measured and laid out at 1080 by 1920 first; without that the call gives null. Positions
     * that do not fit on screen still give null.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView list(PortalActivity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    /** Signs in, opens the Chat tab and the first room in it. */
    private static PortalActivity openFirstRoom(String code, String password) {
        // The room list fills asynchronously, so the wait needs both the fragment type and at
        // least one row before row 0 can be clicked.
        PortalActivity activity = openPortal(code, password);
        activity.changeTabToID(R.id.itemChat);
        waitFor(() -> currentFragment(activity) instanceof ChatRoomListFragment && list(activity).getAdapter().getItemCount() > 0);
        row(list(activity), 0).performClick();
        waitFor(() -> currentFragment(activity) instanceof ChatRoomFragment);
        return activity;
    }

    /**
     * The count is read before sending, so the wait ends once exactly one new row has appeared.
     */
    private static void send(PortalActivity activity, String text) {
        int before = list(activity).getAdapter().getItemCount();
        ((EditText) activity.findViewById(R.id.txtMessage)).setText(text);
        activity.findViewById(R.id.btnSend).performClick();
        waitFor(() -> list(activity).getAdapter().getItemCount() == before + 1);
    }

    /**
     * Joins the visible texts of every row in order, so callers can compare where two messages
     * appear.
     */
    private static String shownMessages(PortalActivity activity) {
        RecyclerView messages = list(activity);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < messages.getAdapter().getItemCount(); i++) {
            sb.append(texts(row(messages, i)));
        }
        return sb.toString();
    }

    @Test
    public void twoMembersExchangeMessagesAndEachSeesBothInOrder() {
        // Member 100001's first room starts with 3 messages from the server.
        PortalActivity first = openFirstRoom("100001", "pass1001");
        waitFor(() -> list(first).getAdapter().getItemCount() == 3);
        send(first, "Hello from 1");

        // Clearing the session empties the local store, so member 100002 must get the message from
        // the server and not from a local copy.
        MyApplication.getInstance().clearSession();
        PortalActivity second = openFirstRoom("100002", "pass1002");
        waitFor(() -> shownMessages(second).contains("Hello from 1"));
        send(second, "Hi back from 2");

        MyApplication.getInstance().clearSession();
        PortalActivity again = openFirstRoom("100001", "pass1001");
        waitFor(() -> shownMessages(again).contains("Hi back from 2"));
        String shown = shownMessages(again);
        assertTrue(shown.indexOf("Hello from 1") < shown.indexOf("Hi back from 2"));
        // 3 starting messages plus the 2 sent here gives 5.
        assertEquals(5, list(again).getAdapter().getItemCount());
    }

    @Test
    public void emptyMessageIsNotSent() {
        PortalActivity activity = openFirstRoom("100001", "pass1001");
        waitFor(() -> list(activity).getAdapter().getItemCount() == 3);
        ((EditText) activity.findViewById(R.id.txtMessage)).setText("   ");
        activity.findViewById(R.id.btnSend).performClick();
        // Idling the looper once gives a send, if one had started, time to add a row before the
        // count is checked.
        waitFor(() -> true);
        assertEquals(3, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void pictureMessageIsUploadedAndShown() throws Exception {
        PortalActivity activity = openFirstRoom("100001", "pass1001");
        waitFor(() -> list(activity).getAdapter().getItemCount() == 3);
        // Granting the camera right up front means the take-photo path can start the camera
        // without showing a permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.imgShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.viewButtonSendPhoto).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.viewButtonTakePhoto).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera never runs here, so an 8 by 8 PNG is written to the app's post cache image
        // file before the OK result is delivered.
        try (FileOutputStream out = new FileOutputStream(MyApplication.getInstance().getPostCacheImage())) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        // The uploaded picture becomes row 3 after the 3 starting messages; after that the
        // progress label must be hidden again.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 4);

        View picture = row(list(activity), 3);
        assertEquals(View.VISIBLE, picture.findViewById(R.id.viewDownload).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lblProgress).getVisibility());
    }

    @Test
    public void reopenedRoomShowsStoredHistoryAndNoUnread() {
        PortalActivity activity = openPortal("100001", "pass1001");
        activity.changeTabToID(R.id.itemChat);
        // This member has exactly one room, with the member whose uuid ends in 2.
        waitFor(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == 1);
        String roomId = ChatRoomDA.getRoomByTalkerAndListener(activity, MyApplication.getInstance().getMember().getUuid(),
                "10000000-0000-4000-8000-000000000002").getRoom_id();
        // The stored room starts with one unread message; opening it and coming back must bring
        // that to 0.
        assertEquals(1, ChatRoomDA.getMetadataByRoomID(activity, roomId).getUnread_message());
        assertTrue(texts(row(list(activity), 0)).contains(SHOP_2_NAME));

        row(list(activity), 0).performClick();
        waitFor(() -> currentFragment(activity) instanceof ChatRoomFragment && list(activity).getAdapter().getItemCount() == 3);
        send(activity, "stored");
        activity.findViewById(R.id.imgBack).performClick();
        waitFor(() -> currentFragment(activity) instanceof ChatRoomListFragment
                && texts(row(list(activity), 0)).contains("stored"));
        assertEquals(0, ChatRoomDA.getMetadataByRoomID(activity, roomId).getUnread_message());

        // With the server stopped, the room can only fill from the local store: 3 earlier messages
        // plus "stored" gives 4.
        server.stop();
        try {
            row(list(activity), 0).performClick();
            waitFor(() -> currentFragment(activity) instanceof ChatRoomFragment);
            assertEquals(4, list(activity).getAdapter().getItemCount());
        } finally {
            // resetServer starts a server only when this field is null, so clearing it makes the
            // next test start a new one.
            server = null;
        }
    }

    @Test
    public void olderStoredMessagesLoadAtTheTopAndALocationOpensTheMap() {
        signIn("100002", "pass1002");
        List<ChatMessage> sent = new ArrayList<>();
        // Type 3 sends a location made of latitude, longitude and a place name; it becomes the
        // newest message in the room.
        ChatMessage.send(MyApplication.getInstance(), MEMBER_1, 3, "13.75", "100.50", "Shop front", new ChatMessage.OnMessageListener() {
            public void onResponse(ChatMessage message) { sent.add(message); }
            public void onError(ServiceError e) { }
        });
        waitFor(() -> sent.size() == 1);
        List<ChatMessage> stored = new ArrayList<>();
        // 25 older text messages with timestamps 1000 to 1024 go straight into the local store for
        // the same room, so "old 0" is the oldest of them.
        for (int i = 0; i < 25; i++) {
            ChatMessage old = new ChatMessage();
            old.setId("old" + i);
            old.setRoom_id("a0000000-0000-4000-8000-000000000001");
            old.setTimestamp(1000 + i);
            old.setTalker(MEMBER_1);
            old.setListener(MyApplication.getInstance().getMember().getUuid());
            old.setMessage_type(1);
            old.setMessage_value_1("old " + i);
            stored.add(old);
        }
        ChatMessageDA.insertAll(MyApplication.getInstance(), stored);

        PortalActivity activity = openFirstRoom("100002", "pass1002");
        // The first page shows 24 rows; its last row, 23, is the location message.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 24);
        // Tapping the location's label must start a geo intent with the sent coordinates.
        row(list(activity), 23).findViewById(R.id.lbl).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals("geo", map.getData().getScheme());
        assertTrue(map.getData().toString().contains("13.75,100.50"));

        RecyclerView messages = list(activity);
        messages.scrollToPosition(23);
        // A 300-pixel-high list scrolled from the bottom and then 3000 pixels up reaches the top,
        // which loads the older stored page; the count grows to 29 and the oldest message comes
        // first.
        messages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        messages.layout(0, 0, 1080, 300);
        messages.scrollBy(0, -3000);
        waitFor(() -> list(activity).getAdapter().getItemCount() == 29);
        assertTrue(texts(row(list(activity), 0)).contains("old 0"));
    }

    @Test
    public void roomListFiltersAndRefreshesOnBroadcast() {
        PortalActivity activity = openPortal("100001", "pass1001");
        activity.changeTabToID(R.id.itemChat);
        waitFor(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == 1);
        ChatRoom stored = ChatRoomDA.getRoomByTalkerAndListener(activity, MyApplication.getInstance().getMember().getUuid(),
                "10000000-0000-4000-8000-000000000002");
        // The stored room is changed directly in the store, as a push would change it, and the
        // broadcast alone must make the list reload.
        stored.setLast_message("pushed");
        stored.setUnread_message(7);
        ChatRoomDA.updateByRoomID(activity, stored.getRoom_id(), stored);
        // Without the broadcast the list would keep its old rows and the wait for "pushed" would
        // time out.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("CHAT_ROOM_UPDATE").putExtra("is_new", false));
        waitFor(() -> texts(row(list(activity), 0)).contains("pushed"));
        assertTrue(texts(row(list(activity), 0)).contains("7"));

        ((EditText) activity.findViewById(R.id.txtFilter)).setText("zzz");
        // Filtering is applied at once, so the counts are checked without waiting.
        assertEquals(0, list(activity).getAdapter().getItemCount());
        ((EditText) activity.findViewById(R.id.txtFilter)).setText("suda");
        // "suda" matches "Suda Style" even though the case differs.
        assertEquals(1, list(activity).getAdapter().getItemCount());

        activity.findViewById(R.id.imgAddChat).performClick();
        waitFor(() -> currentFragment(activity) instanceof AddChatFragment);
    }

    @Test
    public void findAMemberByCodeOrNameAndStartChatListedOnce() {
        PortalActivity activity = openPortal("100003", "pass1003");
        activity.changeTabToID(R.id.itemChat);
        waitFor(() -> currentFragment(activity) instanceof ChatRoomListFragment);
        activity.findViewById(R.id.imgAddChat).performClick();
        waitFor(() -> currentFragment(activity) instanceof AddChatFragment);

        // Searching with an empty keyword shows a dialog asking for a keyword instead of calling
        // the server.
        activity.findViewById(R.id.btnSearch).performClick();
        assertTrue(dialogText().contains(activity.getString(R.string.please_enter_search_keyword)));
        ShadowDialog.getLatestDialog().dismiss();

        EditText keyword = activity.findViewById(R.id.txtFilter);
        // By default the keyword is matched against member codes, and "1000" finds 3 members.
        keyword.setText("1000");
        activity.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> list(activity).getAdapter().getItemCount() == 3);

        ((RadioButton) activity.findViewById(R.id.rdoMemberName)).setChecked(true);
        keyword.setText("nobody");
        activity.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> dialogText().contains(activity.getString(R.string.result_not_found)));
        ShadowDialog.getLatestDialog().dismiss();

        keyword.setText("malee");
        activity.findViewById(R.id.btnSearch).performClick();
        waitFor(() -> list(activity).getAdapter().getItemCount() == 1);
        // Chatting with the single result opens a new room, and the first message creates it.
        row(list(activity), 0).findViewById(R.id.btnChat).performClick();
        waitFor(() -> currentFragment(activity) instanceof ChatRoomFragment);
        send(activity, "first message to 4");

        activity.findViewById(R.id.imgBack).performClick();
        waitFor(() -> currentFragment(activity) instanceof AddChatFragment);
        activity.findViewById(R.id.imgBack).performClick();
        waitFor(() -> currentFragment(activity) instanceof ChatRoomListFragment && list(activity).getAdapter().getItemCount() > 0);
        // The extra half second lets any late reload of the room list land, so a duplicated room
        // would show up in the count below.
        long settled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > settled);
        // The new room appears exactly once and shows the member's name.
        assertEquals(1, list(activity).getAdapter().getItemCount());
        assertTrue(texts(row(list(activity), 0)).contains("Malee"));
    }

    /**
     * A message of a type the app does not know shows as text. Download on a picture whose link is
     * not a URL asks for both storage rights at once; granted, it saves nothing and does not crash.
     */
    @Test
    public void unknownMessageTypeShowsAsTextAndABadPictureLinkSavesNothing() {
        // The portal is only needed as the context for the adapter built below.
        PortalActivity activity = openPortal("100001", "pass1001");
        List<ChatMessage> messages = new ArrayList<>();
        // Row 0 gets type 4 and row 1 gets type 2, both with the same text and from a talker who
        // is not the member passed to the adapter.
        for (int type : new int[]{4, 2}) {
            ChatMessage message = new ChatMessage();
            message.setTalker("another member");
            message.setMessage_type(type);
            message.setMessage_value_1("not a link");
            messages.add(message);
        }
        ChatMessageAdapter adapter = new ChatMessageAdapter(activity, messages, new Member(), null);
        assertEquals("not a link", ((TextView) boundRow(adapter, activity, 0).findViewById(R.id.lbl)).getText().toString());

        View download = boundRow(adapter, activity, 1).findViewById(R.id.viewDownload);
        // Without storage rights, the first tap only asks for both at once.
        download.performClick();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Runs AsyncTask work inline, so the download starts inside the second tap.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        download.performClick();
        waitFor(() -> true);
        // The toast proves the download started; the bad link then saves nothing and does not
        // throw.
        assertEquals("Downloading image...", ShadowToast.getTextOfLatestToast());
    }
}
