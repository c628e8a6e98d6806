/*
 * Stores chat messages in the local SQLite table chat_message and reads conversations back from
 * it. Every method builds its own DataBaseHelper, calls createDataBase before opening the
 * database, and closes both database and helper before returning, so no connection outlives a
 * call. When createDataBase throws IOException the method returns at once with null, 0, false or
 * nothing. A conversation is the set of rows where the two user ids appear as talker and listener
 * in either direction. Reads return pages oldest first, while insertAll upserts a batch in one
 * transaction.
 */
package th.co.calvino.model.da;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import th.co.calvino.helper.DataBaseHelper;
import th.co.calvino.model.ChatMessage;

public class ChatMessageDA {

    public static final String TABLE_NAME = "chat_message";

    /**
     * Empties the table for every conversation at once; an SQLException is printed and nothing is
     * rethrown.
     */
    public static void deleteAll(Context context) {
        DataBaseHelper dbHelper = new DataBaseHelper(context);
        try {
            dbHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // A null where-clause deletes every row.
            db.delete(TABLE_NAME, null, null);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }
    }

    public static void deleteByID(Context context, String chatMessageID) {
        DataBaseHelper dbHelper = new DataBaseHelper(context);
        try {
            dbHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Removes the row with this chat_id; an unknown id changes nothing.
            db.delete(TABLE_NAME, "chat_id = ?", new String[]{ chatMessageID });
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }
    }

    /**
     * Counts the messages exchanged between the two users in both directions by the row count of
     * the full query; it also returns 0 when createDataBase fails.
     */
    public static int countMessage(Context context, String userID, String receiverUserID) {
        DataBaseHelper dbHelper = new DataBaseHelper(context);
        try {
            dbHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return 0;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        ArrayList<ChatMessage> arrChatMessage = new ArrayList<ChatMessage>();

        String SQL;
        SQL = "SELECT * FROM chat_message";
        SQL += " WHERE (talker = ? AND listener = ?)" +
                " OR (listener = ? AND talker = ?) ";

        // String.valueOf on a null id binds the text "null" rather than SQL NULL.
        Cursor cursor = db.rawQuery(SQL, new String[]{ String.valueOf(userID), String.valueOf(receiverUserID),
                String.valueOf(userID), String.valueOf(receiverUserID) });

        int count = cursor.getCount();
        cursor.close();
        db.close();
        dbHelper.close();
        return count;
    }

    /**
     * Pages back through a conversation, returning up to limit messages strictly older than
     * lastTS, oldest first. With timestamps 10, 20, 30, 40, lastTS 40 and limit 2, the query
     * yields 30, 20 and the method returns 20, 30; passing 20 next gives the page before that.
     * Returns null when createDataBase fails and an empty list when nothing matches.
     */
    public static List<ChatMessage> getLastMessagesBeforeProvidedTimestamp(Context context, String userID, String receiverUserID, long lastTS, int limit) {
        DataBaseHelper dbHelper = new DataBaseHelper(context);
        try {
            dbHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The list exists before the query, so if the query throws, the rows read so far are still
        // returned, reversed.
        List<ChatMessage> arrChatMessage = new ArrayList<ChatMessage>();
        try {
            String SQL;
            SQL = "SELECT * FROM chat_message";
            // The outer parentheses make the timestamp bound apply to both directions; without
            // them AND would bind to the second pair only and every message in the first direction
            // would come back regardless of lastTS.
            SQL += " WHERE ((talker = ? AND listener = ?)" +
                    " OR (listener = ? AND talker = ?))" +
                    " AND timestamp < " + lastTS +
                    " ORDER BY timestamp DESC LIMIT " + limit;

            Log.i("TAG_SOCKET", "SQL: " + SQL);

            Cursor cursor = db.rawQuery(SQL, new String[]{ String.valueOf(userID), String.valueOf(receiverUserID),
                    String.valueOf(userID), String.valueOf(receiverUserID) });

            if (cursor.getCount() > 0) {
                // The getCount check ensures moveToFirst lands on a row before the do-while reads
                // its first row.
                cursor.moveToFirst();
                do {
                    ChatMessage chatMessage = new ChatMessage();
                    // Columns are read by position 1 to 11 and column 0 is skipped, so this
                    // mapping depends on the table's column order; adding or reordering columns
                    // breaks it.
                    chatMessage.setId(cursor.getString(1));
                    chatMessage.setRoom_id(cursor.getString(2));
                    chatMessage.setTimestamp(cursor.getLong(3));
                    chatMessage.setMessage_value_1(cursor.getString(4));
                    chatMessage.setMessage_value_2(cursor.getString(5));
                    chatMessage.setMessage_value_3(cursor.getString(6));
                    chatMessage.setMessage_type(cursor.getInt(7));
                    chatMessage.setTalker(cursor.getString(8));
                    chatMessage.setListener(cursor.getString(9));
                    chatMessage.setListener_read(cursor.getInt(10));
                    Log.i("TAG_DEBUG_DB", "LISTENER READ: " + cursor.getInt(10) + " FOR MESSAGE: " + cursor.getString(4));
                    chatMessage.setListener_read_timestamp(cursor.getLong(11));
                    arrChatMessage.add(chatMessage);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }

        // Rows were fetched newest first; return them oldest first
        Collections.reverse(arrChatMessage);

        return arrChatMessage;
    }

    /**
     * Returns the newest limit messages of the conversation, oldest first. With timestamps 10, 20,
     * 30 and limit 2, the query gives 30, 20 and the caller gets 20, 30. The first element's
     * timestamp is the lastTS to pass to getLastMessagesBeforeProvidedTimestamp for the page
     * before.
     */
    public static List<ChatMessage> getLastMessage(Context context, String userID, String receiverUserID, int limit) {
        DataBaseHelper dbHelper = new DataBaseHelper(context);
        try {
            dbHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<ChatMessage> arrChatMessage = new ArrayList<ChatMessage>();
        try {
            String SQL;
            SQL = "SELECT * FROM chat_message";
            // limit is concatenated rather than bound; 0 returns no rows, and in SQLite a negative
            // limit means no upper bound.
            SQL += " WHERE (talker = ? AND listener = ?)" +
                    " OR (listener = ? AND talker = ?)" +
                    " ORDER BY timestamp DESC LIMIT " + limit;

            Log.i("TAG_SOCKET", "SQL: " + SQL);

            Cursor cursor = db.rawQuery(SQL, new String[]{ String.valueOf(userID), String.valueOf(receiverUserID),
                    String.valueOf(userID), String.valueOf(receiverUserID) });

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setId(cursor.getString(1));
                    chatMessage.setRoom_id(cursor.getString(2));
                    chatMessage.setTimestamp(cursor.getLong(3));
                    chatMessage.setMessage_value_1(cursor.getString(4));
                    chatMessage.setMessage_value_2(cursor.getString(5));
                    chatMessage.setMessage_value_3(cursor.getString(6));
                    chatMessage.setMessage_type(cursor.getInt(7));
                    chatMessage.setTalker(cursor.getString(8));
                    chatMessage.setListener(cursor.getString(9));
                    chatMessage.setListener_read(cursor.getInt(10));
                    Log.i("TAG_DEBUG_DB", "ROOM ID: " + chatMessage.getRoom_id() + ", LISTENER READ: " + cursor.getInt(10) + " FOR MESSAGE: " + cursor.getString(4));
                    chatMessage.setListener_read_timestamp(cursor.getLong(11));
                    arrChatMessage.add(chatMessage);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }

        // Rows were fetched newest first; return them oldest first
        Collections.reverse(arrChatMessage);

        return arrChatMessage;
    }

    /**
     * True only when a row with this chat_id is found; false also when createDataBase fails or the
     * query throws.
     */
    public static boolean isExistsChatID(Context context, String chatMessageID) {
        DataBaseHelper dbHelper = new DataBaseHelper(context);
        try {
            dbHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        boolean isExists = false;
        try {
            String SQL;
            SQL = "SELECT * FROM chat_message" +
                    " WHERE chat_id = ?";

            Cursor cursor = db.rawQuery(SQL, new String[]{ String.valueOf(chatMessageID) });
            if (cursor.getCount() > 0) {
                isExists = true;
            }
            cursor.close();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }
        return isExists;
    }

    /**
     * Upserts a batch: each message is looked up by id and then either overwritten or inserted. If
     * the list holds the same id twice, the second copy finds the first one's row and overwrites
     * it, so the last copy wins. An empty list commits an empty transaction.
     */
    public static void insertAll(Context context, List<ChatMessage> arrChatMessage) {
        DataBaseHelper dbHelper = new DataBaseHelper(context);
        try {
            dbHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One transaction for the whole batch means a single commit instead of one per row.
        db.beginTransaction();
        try {
            for (int i = 0; i < arrChatMessage.size(); i++) {
                ChatMessage chatMessage = arrChatMessage.get(i);

                String SQL;
                SQL = "SELECT * FROM chat_message" +
                        " WHERE chat_id = ?";

                // The lookup runs inside the transaction, so it sees rows inserted earlier in the
                // same batch.
                Cursor cursor = db.rawQuery(SQL, new String[]{ String.valueOf(chatMessage.getId()) });
                boolean isExists = cursor.getCount() > 0;
                cursor.close();

                if (isExists) {
                    ContentValues values = new ContentValues();
                    values.put("room_id", chatMessage.getRoom_id());
                    values.put("timestamp", chatMessage.getTimestamp());
                    values.put("message_value_1", chatMessage.getMessage_value_1());
                    values.put("message_value_2", chatMessage.getMessage_value_2());
                    values.put("message_value_3", chatMessage.getMessage_value_3());
                    values.put("message_type", chatMessage.getMessage_type());
                    values.put("talker", chatMessage.getTalker());
                    values.put("listener", chatMessage.getListener());
                    values.put("listener_read", chatMessage.getListener_read());
                    values.put("listener_read_timestamp", chatMessage.getListener_read_timestamp());
                    // chat_id is not among the values, so the stored key stays as it is.
                    db.update(TABLE_NAME, values, "chat_id = ?", new String[]{ chatMessage.getId() });
                } else {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("chat_id", chatMessage.getId());
                    contentValues.put("room_id", chatMessage.getRoom_id());
                    contentValues.put("timestamp", chatMessage.getTimestamp());
                    contentValues.put("message_value_1", chatMessage.getMessage_value_1());
                    contentValues.put("message_value_2", chatMessage.getMessage_value_2());
                    contentValues.put("message_value_3", chatMessage.getMessage_value_3());
                    contentValues.put("message_type", chatMessage.getMessage_type());
                    contentValues.put("talker", chatMessage.getTalker());
                    contentValues.put("listener", chatMessage.getListener());
                    contentValues.put("listener_read", chatMessage.getListener_read());
                    contentValues.put("listener_read_timestamp", chatMessage.getListener_read_timestamp());
                    db.insert(TABLE_NAME, null, contentValues);
                }
            }
            // Reached only when no SQLException escaped the loop; otherwise endTransaction rolls
            // back every row of the batch.
            db.setTransactionSuccessful();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
            dbHelper.close();
        }
    }

    /**
     * Insert only: an id that is already stored leaves the stored row unchanged, unlike insertAll,
     * which overwrites it. The existence check opens and closes its own connection before this
     * method opens another.
     */
    public static void insert(Context context, ChatMessage chatMessage) {
        if (isExistsChatID(context, chatMessage.getId())) {
            return;
        }
        DataBaseHelper dbHelper = new DataBaseHelper(context);
        try {
            dbHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("chat_id", chatMessage.getId());
            contentValues.put("room_id", chatMessage.getRoom_id());
            contentValues.put("timestamp", chatMessage.getTimestamp());
            contentValues.put("message_value_1", chatMessage.getMessage_value_1());
            contentValues.put("message_value_2", chatMessage.getMessage_value_2());
            contentValues.put("message_value_3", chatMessage.getMessage_value_3());
            contentValues.put("message_type", chatMessage.getMessage_type());
            contentValues.put("talker", chatMessage.getTalker());
            contentValues.put("listener", chatMessage.getListener());
            contentValues.put("listener_read", chatMessage.getListener_read());
            contentValues.put("listener_read_timestamp", chatMessage.getListener_read_timestamp());

            db.insert(TABLE_NAME, null, contentValues);
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }
    }

    /**
     * Acts as an upsert. A missing id is handed to insert, which stores the row under
     * chatMessage.getId() rather than chatMessageID. An existing row is overwritten in every
     * column except chat_id.
     */
    public static void updateByMessageID(Context context, String chatMessageID, ChatMessage chatMessage) {
        Log.i("TAG_DEBUG", "UPDATE BY CHAT ID: " + chatMessageID);
        if (!isExistsChatID(context, chatMessageID)) {
            insert(context, chatMessage);
            return;
        }
        DataBaseHelper dbHelper = new DataBaseHelper(context);
        try {
            dbHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("room_id", chatMessage.getRoom_id());
            values.put("timestamp", chatMessage.getTimestamp());
            values.put("message_value_1", chatMessage.getMessage_value_1());
            values.put("message_value_2", chatMessage.getMessage_value_2());
            values.put("message_value_3", chatMessage.getMessage_value_3());
            values.put("message_type", chatMessage.getMessage_type());
            values.put("talker", chatMessage.getTalker());
            values.put("listener", chatMessage.getListener());
            values.put("listener_read", chatMessage.getListener_read());
            values.put("listener_read_timestamp", chatMessage.getListener_read_timestamp());
            // The row is matched by chatMessageID, so it keeps its id even when
            // chatMessage.getId() differs.
            db.update(TABLE_NAME, values, "chat_id = ?", new String[]{ chatMessageID });
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }
    }

    /**
     * Sets listener_read to 1 on every message of the room whose timestamp is at or below
     * lastListenerReadTS, whichever user sent it. For example, 30 marks messages at 10, 20 and 30
     * but not at 31.
     */
    public static void markAsReadSinceAndBeforeTSProvide(Context context, String roomID, long lastListenerReadTS) {
        DataBaseHelper dbHelper = new DataBaseHelper(context);
        try {
            dbHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            // Only listener_read is written; listener_read_timestamp keeps its stored value.
            values.put("listener_read", 1);
            Log.i("TAG_DEBUG_UPDATE", "MARK AS READ BEFORE LAST TS: " + lastListenerReadTS);
            db.update(TABLE_NAME, values, "room_id = ? AND timestamp <= ?", new String[]{ roomID, String.valueOf(lastListenerReadTS) });
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }
    }

}
