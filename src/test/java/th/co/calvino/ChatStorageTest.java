/*
 * Tests the local chat store directly through ChatRoomDA and ChatMessageDA under Robolectric,
 * without the stub server, and checks how ServiceError reads a Volley error. setUp makes a member
 * with uuid "me" the current one, which matches the talker in the fixtures. The room and message
 * helpers build fixtures that differ only in the fields a test checks. Each store test inserts
 * rows, inserts again with the same ids to show an upsert, then reads back through the query
 * methods. The last test parses one error that has no response and one that carries a JSON body.
 */
package th.co.calvino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import th.co.calvino.app.MyApplication;
import th.co.calvino.model.ChatMessage;
import th.co.calvino.model.ChatRoom;
import th.co.calvino.model.Member;
import th.co.calvino.model.ServiceError;
import th.co.calvino.model.da.ChatMessageDA;
import th.co.calvino.model.da.ChatRoomDA;

/** The local chat store on DataBaseHelper's schema, and ServiceError's two shapes. */
@RunWith(RobolectricTestRunner.class)
public class ChatStorageTest {

    /**
     * Application context shared by every DA call; Robolectric gives each test a new application,
     * so rows do not carry over between tests.
     */
    private Context context;

    @Before
    public void setUp() {
        // The DA methods take a Context, and the application one is enough for them.
        context = RuntimeEnvironment.getApplication();
        // Only the uuid is set; "me" matches the talker and listener used by the message fixtures
        // and the room lookups.
        Member me = new Member();
        me.setUuid("me");
        MyApplication.getInstance().setMember(me);
    }

    /**
     * Builds a room keyed by id whose other member is listener; the timestamp is fixed at 100
     * because no room test reads it.
     */
    private static ChatRoom room(String id, String listener, String last, int unread) {
        ChatRoom room = new ChatRoom();
        room.setRoom_id(id);
        room.setMember_uuid(listener);
        room.setLast_message(last);
        room.setLast_chat_timestamp(100);
        room.setUnread_message(unread);
        return room;
    }

    /**
     * Every fixture message goes to room "r1" as type 1 with text "m" plus its id, so only talker,
     * listener and timestamp set messages apart.
     */
    private static ChatMessage message(String id, String talker, String listener, long ts) {
        ChatMessage message = new ChatMessage();
        message.setId(id);
        message.setRoom_id("r1");
        message.setTalker(talker);
        message.setListener(listener);
        message.setTimestamp(ts);
        message.setMessage_type(1);
        message.setMessage_value_1("m" + id);
        return message;
    }

    /**
     * The second batch reuses id "r1", so the row is replaced rather than added: its last message
     * becomes "bye" and its unread count becomes 5, while "r2" stays as it was.
     */
    @Test
    public void roomsUpsertInOneBatchAndAreFoundEitherWay() {
        ChatRoomDA.insertAll(context, Arrays.asList(room("r1", "you", "hi", 2), room("r2", "other", "yo", 0)));
        ChatRoomDA.insertAll(context, Arrays.asList(room("r1", "you", "bye", 5)));

        ChatRoom r1 = ChatRoomDA.getMetadataByRoomID(context, "r1");
        assertEquals("bye", r1.getLast_message());
        assertEquals(5, r1.getUnread_message());
        // Asking with talker and listener in either order finds the same room.
        assertEquals("r1", ChatRoomDA.getRoomByTalkerAndListener(context, "me", "you").getRoom_id());
        assertEquals("r1", ChatRoomDA.getRoomByTalkerAndListener(context, "you", "me").getRoom_id());

        ChatRoomDA.clearUnreadMessage(context, "r1");
        assertEquals(0, ChatRoomDA.getMetadataByRoomID(context, "r1").getUnread_message());
        ChatRoomDA.updateMetadata(context, "r2", "new", 300);
        assertEquals("new", ChatRoomDA.getMetadataByRoomID(context, "r2").getLast_message());
        // An unknown room id gives null rather than an empty room.
        assertNull(ChatRoomDA.getMetadataByRoomID(context, "missing"));
    }

    /**
     * Five messages go in; number 5 goes to "x", so only four belong to the me/you conversation.
     */
    @Test
    public void messagesUpsertPageOlderFirstAndMarkRead() {
        ChatMessageDA.insertAll(context, Arrays.asList(message("1", "me", "you", 100), message("2", "you", "me", 200),
                message("3", "me", "you", 300), message("4", "you", "me", 400), message("5", "me", "x", 50)));
        // Same id "2" with a new text, so countMessage stays at 4 and the stored text becomes
        // "edited".
        ChatMessage changed = message("2", "you", "me", 200);
        changed.setMessage_value_1("edited");
        ChatMessageDA.insertAll(context, Arrays.asList(changed));
        assertEquals(4, ChatMessageDA.countMessage(context, "me", "you"));

        // A limit of 2 keeps the two newest messages, at 300 and 400, and returns them oldest
        // first.
        List<ChatMessage> last = ChatMessageDA.getLastMessage(context, "me", "you", 2);
        assertEquals(Arrays.asList(300L, 400L), Arrays.asList(last.get(0).getTimestamp(), last.get(1).getTimestamp()));
        // Talker and listener are swapped here and still match. Only messages strictly before 300
        // qualify (ids 1 and 2, at 100 and 200), so the limit of 5 is not reached.
        List<ChatMessage> older = ChatMessageDA.getLastMessagesBeforeProvidedTimestamp(context, "you", "me", 300, 5);
        assertEquals(2, older.size());
        assertEquals("1", older.get(0).getId());
        assertEquals("edited", older.get(1).getMessage_value_1());

        // With the cutoff at 200, the messages at 100 and 200 are marked read; those at 300 and
        // 400 stay at 0, as the expected list 1, 1, 0, 0 shows in timestamp order.
        ChatMessageDA.markAsReadSinceAndBeforeTSProvide(context, "r1", 200);
        List<ChatMessage> all = ChatMessageDA.getLastMessage(context, "me", "you", 10);
        assertEquals(Arrays.asList(1, 1, 0, 0), Arrays.asList(all.get(0).getListener_read(), all.get(1).getListener_read(),
                all.get(2).getListener_read(), all.get(3).getListener_read()));
    }

    /**
     * clearSession, which also runs before another member signs in, must empty both the room table
     * and the message table.
     */
    @Test
    public void signOutClearsTheStore() {
        ChatRoomDA.insertAll(context, Arrays.asList(room("r1", "you", "hi", 2)));
        ChatMessageDA.insert(context, message("1", "me", "you", 100));
        MyApplication.getInstance().clearSession();
        assertNull(ChatRoomDA.getMetadataByRoomID(context, "r1"));
        assertEquals(0, ChatMessageDA.countMessage(context, "me", "you"));
    }

    @Test
    public void serviceErrorHasTwoShapes() {
        // NoConnectionError carries no response, so the status is the app's own 1000 and the
        // message comes from the network-timeout string.
        ServiceError noResponse = ServiceError.parse(context, new NoConnectionError());
        assertEquals(1000, noResponse.getErrorStatus());
        assertEquals(context.getString(R.string.error_network_timeout), noResponse.getMessage());

        byte[] body = "{\"status\":9000,\"message\":\"Session expired\"}".getBytes(StandardCharsets.UTF_8);
        // With a response, the HTTP code 401 becomes the header status, and the body's status and
        // message become the error status and the message.
        ServiceError withResponse = ServiceError.parse(context, new ServerError(new NetworkResponse(401, body, false, 0, null)));
        assertEquals(401, withResponse.getHeaderStatus());
        assertEquals(ServiceError.ERROR_INVALID_SESSION, withResponse.getErrorStatus());
        assertEquals("Session expired", withResponse.getMessage());
    }
}
