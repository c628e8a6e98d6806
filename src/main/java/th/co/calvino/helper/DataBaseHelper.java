package th.co.calvino.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The local chat store. The column order is the one ChatRoomDA and ChatMessageDA read by index.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "calvino.db";
    /**
     * onCreate runs only for a new database file. Installs that already exist keep their tables
     * unless onUpgrade changes them after this number is raised.
     */
    private static final int DB_VERSION = 1;

    public DataBaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Makes sure the tables exist; opening the database runs onCreate the first time.
     */
    public void createDataBase() throws IOException {
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Readers use column indexes, so new columns must be appended; inserting one shifts every
        // later index.
        db.execSQL("CREATE TABLE chat_room (id INTEGER PRIMARY KEY AUTOINCREMENT, room_id TEXT, talker TEXT, "
                + "listener TEXT, last_message TEXT, last_message_timestamp INTEGER, unread_message INTEGER)");
        db.execSQL("CREATE TABLE chat_message (id INTEGER PRIMARY KEY AUTOINCREMENT, chat_id TEXT, room_id TEXT, "
                + "timestamp INTEGER, message_value_1 TEXT, message_value_2 TEXT, message_value_3 TEXT, "
                + "message_type INTEGER, talker TEXT, listener TEXT, listener_read INTEGER, "
                + "listener_read_timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
