/*
 * Describes one chat conversation as the server lists it: the other member and their shop, the
 * last message and the unread count. parse builds it from JSON. getRooms asks for one page of
 * rooms through ServiceObject.post and passes the parsed list, or the ServiceError, to
 * OnRoomsResultListener.
 */
package th.co.calvino.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoom extends ServiceObject {

    private String mRoom_id;
    private String mMember_uuid;
    private String mMember_uuid_1;
    private String mMember_uuid_2;
    private String mMember_name;
    private String mMember_lastname;
    private String mShop_name;
    /**
     * Null when the reply has no "shop_profile_image" object, because optJSONObject then gives
     * null and CustomImage.parse returns null for null.
     */
    private CustomImage mShop_profile_image;
    private String mLast_message;
    private int mLast_message_type;
    private long mLast_chat_timestamp;
    /**
     * Read from "unread_message"; an absent key gives 0.
     */
    private int mUnread_message;

    public ChatRoom() {
    }

    /**
     * Fills every field from its matching JSON key. Strings go through getStringValue; numbers
     * come from optInt or optLong and default to 0 when missing.
     */
    public static ChatRoom parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        ChatRoom object = new ChatRoom();
        object.setRoom_id(getStringValue(json, "room_id"));
        object.setMember_uuid(getStringValue(json, "member_uuid"));
        object.setMember_uuid_1(getStringValue(json, "member_uuid_1"));
        object.setMember_uuid_2(getStringValue(json, "member_uuid_2"));
        object.setMember_name(getStringValue(json, "member_name"));
        object.setMember_lastname(getStringValue(json, "member_lastname"));
        object.setShop_name(getStringValue(json, "shop_name"));
        object.setShop_profile_image(CustomImage.parse(json.optJSONObject("shop_profile_image")));
        object.setLast_message(getStringValue(json, "last_message"));
        object.setLast_message_type(json.optInt("last_message_type"));
        object.setLast_chat_timestamp(json.optLong("last_chat_timestamp"));
        object.setUnread_message(json.optInt("unread_message"));
        return object;
    }

    public static ArrayList<ChatRoom> parseList(JSONArray array) {
        ArrayList<ChatRoom> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                // Entries that are not JSON objects are skipped, so a page can hold fewer rooms
                // than the array has elements.
                if (json != null) {
                    list.add(parse(json));
                }
            }
        }
        return list;
    }

    /**
     * One page (0-based) of the signed-in member's rooms, newest message first.
     */
    public static void getRooms(Context context, int page, final OnRoomsResultListener listener) {
        // The page number goes out as decimal text, and the reply data is read as an array of
        // rooms.
        post(context, "chat/rooms", params("page", String.valueOf(page)), new OnServiceData() {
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

    public String getRoom_id() {
        return mRoom_id;
    }

    public void setRoom_id(String room_id) {
        mRoom_id = room_id;
    }

    public String getMember_uuid() {
        return mMember_uuid;
    }

    public void setMember_uuid(String member_uuid) {
        mMember_uuid = member_uuid;
    }

    public void setMember_uuid_1(String member_uuid_1) {
        mMember_uuid_1 = member_uuid_1;
    }

    public void setMember_uuid_2(String member_uuid_2) {
        mMember_uuid_2 = member_uuid_2;
    }

    public String getMember_name() {
        return mMember_name;
    }

    public void setMember_name(String member_name) {
        mMember_name = member_name;
    }

    public String getMember_lastname() {
        return mMember_lastname;
    }

    public void setMember_lastname(String member_lastname) {
        mMember_lastname = member_lastname;
    }

    /**
     * Never null ("" when unknown).
     */
    public String getShop_name() {
        // The stored field can still be null; only this getter substitutes the empty string, so
        // callers can show or concatenate the name without a check.
        return mShop_name == null ? "" : mShop_name;
    }

    public void setShop_name(String shop_name) {
        mShop_name = shop_name;
    }

    public CustomImage getShop_profile_image() {
        return mShop_profile_image;
    }

    public void setShop_profile_image(CustomImage shop_profile_image) {
        mShop_profile_image = shop_profile_image;
    }

    public String getLast_message() {
        return mLast_message;
    }

    public void setLast_message(String last_message) {
        mLast_message = last_message;
    }

    public int getLast_message_type() {
        return mLast_message_type;
    }

    public void setLast_message_type(int last_message_type) {
        mLast_message_type = last_message_type;
    }

    public long getLast_chat_timestamp() {
        return mLast_chat_timestamp;
    }

    public void setLast_chat_timestamp(long last_chat_timestamp) {
        mLast_chat_timestamp = last_chat_timestamp;
    }

    public int getUnread_message() {
        return mUnread_message;
    }

    public void setUnread_message(int unread_message) {
        mUnread_message = unread_message;
    }

    /**
     * Receives getRooms' result: the parsed page of rooms, or the service error.
     */
    public interface OnRoomsResultListener {
        void onResponse(List<ChatRoom> rooms);
        void onError(ServiceError e);
    }

}
