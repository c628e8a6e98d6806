/*
 * Represents one chat message as the server sends it. It also wraps the three chat requests that
 * carry messages: fetching a conversation with another member, sending one message, and marking a
 * conversation read. Each request goes through ServiceObject.post with string parameters. It hands
 * the parsed result or the ServiceError to one of the listener interfaces declared at the end.
 */
package th.co.calvino.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage extends ServiceObject {

    private String mId;
    private String mRoom_id;
    private long mTimestamp;
    private String mMessage_value_1;
    private String mMessage_value_2;
    private String mMessage_value_3;
    private int mMessage_type;
    private String mTalker;
    private String mListener;
    private int mListener_read;
    private long mListener_read_timestamp;

    public ChatMessage() {
    }

    /**
     * Fills every field from the JSON key of the same name; strings go through getStringValue.
     */
    public static ChatMessage parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        ChatMessage object = new ChatMessage();
        object.setId(getStringValue(json, "id"));
        object.setRoom_id(getStringValue(json, "room_id"));
        // optLong and optInt yield 0 for a missing or non-numeric key instead of throwing, so the
        // timestamps and the type read as 0 then.
        object.setTimestamp(json.optLong("timestamp"));
        object.setMessage_value_1(getStringValue(json, "message_value_1"));
        object.setMessage_value_2(getStringValue(json, "message_value_2"));
        object.setMessage_value_3(getStringValue(json, "message_value_3"));
        object.setMessage_type(json.optInt("message_type"));
        object.setTalker(getStringValue(json, "talker"));
        object.setListener(getStringValue(json, "listener"));
        object.setListener_read(json.optInt("listener_read"));
        object.setListener_read_timestamp(json.optLong("listener_read_timestamp"));
        return object;
    }

    public static ArrayList<ChatMessage> parseList(JSONArray array) {
        ArrayList<ChatMessage> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                if (json != null) {
                    list.add(parse(json));
                }
            }
        }
        return list;
    }

    /**
     * Messages between the signed-in member and destUuid newer than since (0 = all), oldest first.
     */
    public static void getMessages(Context context, String destUuid, long since, final OnMessagesListener listener) {
        // since goes out as decimal text. The reply data is read as an array and turned into
        // messages by parseList, which drops entries that are not objects.
        post(context, "chat/messages", params("dest_uuid", destUuid, "since", String.valueOf(since)),
                new OnServiceData() {
                    @Override
                    public void onData(Object data) throws JSONException {
                        listener.onResponse(parseList(asArray(data)));
                    }

                    @Override
                    public void onError(ServiceError error) {
                        listener.onError(error);
                    }
                });
    }

    /**
     * Sends one message to destUuid. The type goes out as its decimal string and the three values
     * as given. The reply's data object is parsed into the ChatMessage passed to the listener.
     */
    public static void send(Context context, String destUuid, int messageType, String value1, String value2,
                            String value3, final OnMessageListener listener) {
        post(context, "chat/send",
                params("dest_uuid", destUuid, "message_type", String.valueOf(messageType),
                        "message_value_1", value1, "message_value_2", value2, "message_value_3", value3),
                new OnServiceData() {
                    @Override
                    public void onData(Object data) throws JSONException {
                        listener.onResponse(parse(asObject(data)));
                    }

                    @Override
                    public void onError(ServiceError error) {
                        listener.onError(error);
                    }
                });
    }

    /**
     * Marks the conversation with destUuid as read.
     */
    public static void markRead(Context context, String destUuid, final OnReadListener listener) {
        post(context, "chat/read", params("dest_uuid", destUuid), new OnServiceData() {
            @Override
            public void onData(Object data) throws JSONException {
                // The listener receives the reply's "timestamp" field, or 0 when that field is
                // absent.
                listener.onResponse(asObject(data).optLong("timestamp"));
            }

            @Override
            public void onError(ServiceError error) {
                listener.onError(error);
            }
        });
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getRoom_id() {
        return mRoom_id;
    }

    public void setRoom_id(String room_id) {
        mRoom_id = room_id;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public String getMessage_value_1() {
        return mMessage_value_1;
    }

    public void setMessage_value_1(String message_value_1) {
        mMessage_value_1 = message_value_1;
    }

    public String getMessage_value_2() {
        return mMessage_value_2;
    }

    public void setMessage_value_2(String message_value_2) {
        mMessage_value_2 = message_value_2;
    }

    public String getMessage_value_3() {
        return mMessage_value_3;
    }

    public void setMessage_value_3(String message_value_3) {
        mMessage_value_3 = message_value_3;
    }

    public int getMessage_type() {
        return mMessage_type;
    }

    public void setMessage_type(int message_type) {
        mMessage_type = message_type;
    }

    public String getTalker() {
        return mTalker;
    }

    public void setTalker(String talker) {
        mTalker = talker;
    }

    public String getListener() {
        return mListener;
    }

    public void setListener(String listener) {
        mListener = listener;
    }

    public int getListener_read() {
        return mListener_read;
    }

    public void setListener_read(int listener_read) {
        mListener_read = listener_read;
    }

    public long getListener_read_timestamp() {
        return mListener_read_timestamp;
    }

    public void setListener_read_timestamp(long listener_read_timestamp) {
        mListener_read_timestamp = listener_read_timestamp;
    }

    /**
     * Receives getMessages' result: the parsed list, or the service error.
     */
    public interface OnMessagesListener {
        void onResponse(List<ChatMessage> messages);
        void onError(ServiceError e);
    }

    /**
     * Receives send's result: the parsed message, or the service error.
     */
    public interface OnMessageListener {
        void onResponse(ChatMessage message);
        void onError(ServiceError e);
    }

    /**
     * Receives markRead's result: the reply's timestamp, or the service error.
     */
    public interface OnReadListener {
        void onResponse(long timestamp);
        void onError(ServiceError e);
    }

}
