/*
 * Stores chat room summaries in the local SQLite table chat_room, using static methods that each
 * build a DataBaseHelper, call createDataBase, open a connection, run one query or write, and
 * close the database and the helper in a finally block. If createDataBase throws IOException, the
 * method returns early with nothing, false or null. SQL errors are printed and swallowed, so
 * callers cannot tell a failure from an empty result. Every insert, and the fuller updates, write
 * the talker column from the signed-in member held by MyApplication, so that member must be set
 * before writing. insert and the updateByRoomID overloads call each other depending on whether the
 * room id is already stored.
 */
package th.co.calvino.model.da;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import th.co.calvino.app.MyApplication;
import th.co.calvino.helper.DataBaseHelper;
import th.co.calvino.model.ChatRoom;

public class ChatRoomDA {

    /**
     * Rows are matched by the room_id column in every lookup, update and delete below.
     */
    public static final String TABLE_NAME   = "chat_room";

    /**
     * A null where clause makes delete remove every row in the table.
     */
    public static void deleteAll(Context context) {
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
        try {
            // Delete all data
            db.delete(TABLE_NAME,
                    null,
                    null
            );
        } catch (SQLException error) {
            error.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
    }

    /**
     * roomID is bound as a parameter, and an id with no row deletes nothing and raises no error.
     */
    public static void deleteByRoomID(Context context,
                                  String roomID) {
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
        try {
            // Delete the room's data
            db.delete(TABLE_NAME,
                    "room_id = ?",
                    new String[] {roomID}
            );
        } catch (SQLException error) {
            error.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
    }

    /**
     * Returns true when at least one row has this room_id. It also returns false when
     * createDataBase fails or the query throws, so false does not prove the room is absent. It
     * opens and closes its own connection, so callers that write afterwards open a second one.
     */
    public static boolean isExistsRoomID(Context context, String roomID) {

        boolean isExists = false;
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
        try {
            // String.valueOf turns a null roomID into the text "null", so a null id looks for that
            // literal value.
            Cursor mCur = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE room_id = ?",
                    new String[] {String.valueOf(roomID)});
            // Only the row count matters here; the cursor is never read.
            if (mCur.getCount() > 0) {
                isExists = true;
            }
            mCur.close();
        } catch (SQLException error) {
            error.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
        return isExists;
    }

    /**
     * Upserts each room in the list: an existing room_id is updated and any other is inserted, all
     * inside one transaction on one connection. An empty list commits nothing.
     */
    public static void insertAll(Context context,
                              List<ChatRoom> chatRooms) {
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();

        // If an SQLException stops the loop, setTransactionSuccessful is skipped and
        // endTransaction rolls back every row already written in this call, so the list is stored
        // whole or not at all.
        db.beginTransaction();
        try {
            for (int i = 0; i < chatRooms.size(); i++) {
                ChatRoom chatRoom = chatRooms.get(i);

                // The existence check runs on the same open handle inside the transaction instead
                // of calling isExistsRoomID, which would open and close a separate connection.
                boolean isExists = false;
                Cursor mCur = db.rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE room_id = ?",
                        new String[] {String.valueOf(chatRoom.getRoom_id())});
                if (mCur.getCount() > 0) {
                    isExists = true;
                }
                mCur.close();

                if (isExists) {
                    // update
                    ContentValues values = new ContentValues();
                    // An update overwrites talker with the current member and takes the listener
                    // and unread count from the list item, leaving room_id as it was.
                    values.put("talker", MyApplication.getInstance().getMember().getUuid());
                    values.put("listener", chatRoom.getMember_uuid());
                    values.put("last_message", chatRoom.getLast_message());
                    values.put("last_message_timestamp", chatRoom.getLast_chat_timestamp());
                    values.put("unread_message", chatRoom.getUnread_message());

                    // Updating row
                    db.update(TABLE_NAME,
                            values,
                            "room_id = ?",
                            new String[] {chatRoom.getRoom_id()}
                    );
                } else {
                    // insert

                    ContentValues values = new ContentValues();
                    values.put("room_id", chatRoom.getRoom_id());
                    values.put("talker", MyApplication.getInstance().getMember().getUuid());
                    values.put("listener", chatRoom.getMember_uuid());
                    values.put("last_message", chatRoom.getLast_message());
                    values.put("last_message_timestamp", chatRoom.getLast_chat_timestamp());
                    values.put("unread_message", chatRoom.getUnread_message());
                    // Inserting Row
                    db.insert(TABLE_NAME, null, values);
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException error) {
            error.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
            dataBaseHelper.close();
        }
    }

    /**
     * For a room that already exists, this delegates to the four-argument updateByRoomID with an
     * unread count of 0. So inserting a known room whose object carries 5 unread messages stores
     * 0. A new room is stored with the object's own count.
     */
    public static void insert(Context context,
                              ChatRoom chatRoom) {
        if (isExistsRoomID(context, chatRoom.getRoom_id())) {
            // update
            updateByRoomID(context, chatRoom.getRoom_id(), 0, chatRoom);
        } else {
            // insert
            DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
            try {
                dataBaseHelper.createDataBase();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("room_id", chatRoom.getRoom_id());
                values.put("talker", MyApplication.getInstance().getMember().getUuid());
                values.put("listener", chatRoom.getMember_uuid());
                values.put("last_message", chatRoom.getLast_message());
                values.put("last_message_timestamp", chatRoom.getLast_chat_timestamp());
                values.put("unread_message", chatRoom.getUnread_message());
                // Inserting Row
                db.insert(TABLE_NAME, null, values);
            } catch (SQLException error) {
                error.printStackTrace();
            } finally {
                db.close();
                dataBaseHelper.close();
            }
        }
    }

    /**
     * The unreadMessage argument replaces the object's count when the row exists. A missing room
     * goes to insert, which re-checks, uses chatRoom.getRoom_id() rather than roomID, and stores
     * the object's own count. For example, calling this with 3 on a missing room whose object
     * holds 7 stores 7.
     */
    public static void updateByRoomID(Context context, String roomID, int unreadMessage, ChatRoom chatRoom) {
        Log.i("TAG_DEBUG", "UPDATE BY ROOM ID: " + roomID);
        if (!isExistsRoomID(context, roomID)) {
            // insert
            insert(context, chatRoom);
        } else {
            // update
            DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
            try {
                dataBaseHelper.createDataBase();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("talker", MyApplication.getInstance().getMember().getUuid());
                values.put("listener", chatRoom.getMember_uuid());
                values.put("last_message", chatRoom.getLast_message());
                values.put("last_message_timestamp", chatRoom.getLast_chat_timestamp());
                values.put("unread_message", unreadMessage);

                // Updating row
                db.update(TABLE_NAME,
                        values,
                        "room_id = ?",
                        new String[] {roomID}
                );
            } catch (SQLException error) {
                error.printStackTrace();
            } finally {
                db.close();
                dataBaseHelper.close();
            }
        }
    }

    /**
     * Unlike the four-argument overload, this updates only the last message, its timestamp and the
     * object's unread count, leaving talker and listener as stored. A missing room is inserted
     * through insert.
     */
    public static void updateByRoomID(Context context, String roomID, ChatRoom chatRoom) {
        Log.i("TAG_DEBUG", "UPDATE BY ROOM ID: " + roomID);
        if (!isExistsRoomID(context, roomID)) {
            // insert
            insert(context, chatRoom);
        } else {
            // update
            DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
            try {
                dataBaseHelper.createDataBase();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("last_message", chatRoom.getLast_message());
                values.put("last_message_timestamp", chatRoom.getLast_chat_timestamp());
                values.put("unread_message", chatRoom.getUnread_message());

                // Updating row
                db.update(TABLE_NAME,
                        values,
                        "room_id = ?",
                        new String[] {roomID}
                );
            } catch (SQLException error) {
                error.printStackTrace();
            } finally {
                db.close();
                dataBaseHelper.close();
            }
        }
    }

    /**
     * Returns the first row with this room_id mapped into a ChatRoom, or null when no row matches
     * or the database could not be prepared.
     */
    public static ChatRoom getMetadataByRoomID(Context context, String roomID) {
        ChatRoom chatRoom = null;
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
        try {
            String countQuery = "SELECT * FROM " + TABLE_NAME + " WHERE room_id = ?";
            Cursor cursor = db.rawQuery(countQuery, new String[] {String.valueOf(roomID)});
            if (cursor.getCount() > 0) {
                // Columns are read by position, not by name, so adding or reordering table columns
                // shifts every value read here. Column 0 is never read.
                cursor.moveToFirst();
                chatRoom = new ChatRoom();
                chatRoom.setRoom_id(cursor.getString(1));
                chatRoom.setMember_uuid_1(cursor.getString(2));
                chatRoom.setMember_uuid_2(cursor.getString(3));
                // The listener column fills both member_uuid_2 and member_uuid, mirroring the
                // writers, which store getMember_uuid() as listener.
                chatRoom.setMember_uuid(cursor.getString(3));
                chatRoom.setLast_message(cursor.getString(4));
                chatRoom.setLast_chat_timestamp(cursor.getLong(5));
                chatRoom.setUnread_message(cursor.getInt(6));
            }
            cursor.close();
        } catch (SQLException error) {
            error.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
        return chatRoom;
    }

    /**
     * Sets the last message and timestamp and resets the unread count to 0. Unlike updateByRoomID
     * it never inserts, so an unknown roomID changes no rows.
     */
    public static void updateMetadata(Context context,
                                       String roomID,
                                       String lastMessage,
                                       long chatTimestamp) {
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("last_message", lastMessage);
            values.put("last_message_timestamp", chatTimestamp);
            values.put("unread_message", 0);

            // Updating row
            db.update(TABLE_NAME,
                    values,
                    "room_id = ?",
                    new String[] {roomID}
            );
        } catch (SQLException error) {
            error.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
    }

    /**
     * Only the unread count is zeroed, and an unknown roomID changes no rows.
     */
    public static void clearUnreadMessage(Context context,
                                      String roomID) {
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("unread_message", 0);

            // Updating row
            db.update(TABLE_NAME,
                    values,
                    "room_id = ?",
                    new String[] {roomID}
            );
        } catch (SQLException error) {
            error.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
    }

    /**
     * Finds the room between two members in either direction, so asking for talker A and listener
     * B also matches a row stored as talker B and listener A. Without ORDER BY, SQLite does not
     * fix the row order, so when several rows match, the one returned is not defined. It returns
     * null when nothing matches or on failure.
     */
    public static ChatRoom getRoomByTalkerAndListener(Context context, String talker, String listener) {
        ChatRoom chatRoom = null;
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
            return chatRoom;
        }
        SQLiteDatabase db = dataBaseHelper.getReadableDatabase();
        try {
            String countQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " +
                    "(talker = ? AND listener = ?) OR " +
                    "(talker = ? AND listener = ?)";
            // The four arguments fill the placeholders in order: talker then listener for the
            // first pair, and the same two values swapped for the second.
            Cursor cursor = db.rawQuery(countQuery, new String[] {
                    String.valueOf(talker), String.valueOf(listener),
                    String.valueOf(listener), String.valueOf(talker)});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                chatRoom = new ChatRoom();
                chatRoom.setRoom_id(cursor.getString(1));
                chatRoom.setMember_uuid_1(cursor.getString(2));
                chatRoom.setMember_uuid_2(cursor.getString(3));
                chatRoom.setMember_uuid(cursor.getString(3));
                chatRoom.setLast_message(cursor.getString(4));
                chatRoom.setLast_chat_timestamp(cursor.getLong(5));
                chatRoom.setUnread_message(cursor.getInt(6));
            }
            cursor.close();
        } catch (SQLException error) {
            error.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
        return chatRoom;
    }

}
