/*
 * A single SQLite helper holds six tables: calls, sms, push_users, chat_groups, group_notices and
 * group_statuses. Callers share it through getInstance. Writes go straight through
 * getWritableDatabase with no transactions. Reads go through groupColumn and exists, which close
 * their cursors in try-with-resources. A group's members are stored as one ';'-separated string
 * and split on read. Group state is stored as an integer but read back as text and parsed. The
 * version is 1 and onUpgrade is empty, so raising the version leaves existing tables as they are.
 */
package app.dialer.core.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The app's database: call log, SMS, push users, groups with their notices and statuses.
public class GroupStore extends SQLiteOpenHelper {
    private static GroupStore instance;

    /**
     * Synchronized lazy creation, so concurrent first calls build one helper. The application
     * context is kept, so the singleton holds no Activity.
     */
    public static synchronized GroupStore getInstance(Context context) {
        if (instance == null) {
            instance = new GroupStore(context.getApplicationContext());
        }
        return instance;
    }

    private GroupStore(Context context) {
        super(context, "dialer.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calls (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, start_time INTEGER,"
                + " duration INTEGER, answered INTEGER, type INTEGER, pulse INTEGER)");
        db.execSQL("CREATE TABLE sms (number TEXT, time INTEGER, text TEXT, status INTEGER,"
                + " PRIMARY KEY (number, time))");
        db.execSQL("CREATE TABLE push_users (number TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE chat_groups (id TEXT PRIMARY KEY, name TEXT, members TEXT, state INTEGER)");
        db.execSQL("CREATE TABLE group_notices (id INTEGER PRIMARY KEY AUTOINCREMENT, call_id TEXT,"
                + " group_id TEXT, text TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE group_statuses (group_id TEXT, status INTEGER, PRIMARY KEY (group_id, status))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addCall(CallRecord call) {
        ContentValues v = new ContentValues();
        v.put("number", call.number);
        v.put("start_time", call.startTime);
        v.put("duration", call.duration);
        // The answered flag is stored as 1 or 0 in an INTEGER column.
        v.put("answered", call.answered ? 1 : 0);
        v.put("type", call.type);
        v.put("pulse", call.pulse);
        getWritableDatabase().insert("calls", null, v);
    }

    public void saveSms(SmsRecord sms) {
        ContentValues v = new ContentValues();
        v.put("number", sms.number);
        v.put("time", sms.time);
        v.put("text", sms.text);
        v.put("status", sms.status);
        // CONFLICT_REPLACE on the (number, time) key means saving the same SMS again, for example
        // after its status moves from 0 to 1, overwrites the row instead of failing.
        getWritableDatabase().insertWithOnConflict("sms", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean isPushUser(String number) {
        return exists("push_users", "number = ?", number);
    }

    public boolean hasGroup(String id) {
        return exists("chat_groups", "id = ?", id);
    }

    public void addGroup(String id, String name, String members, int state) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("name", name);
        v.put("members", members);
        v.put("state", state);
        // Re-adding an existing id overwrites its name, members and state rather than failing.
        getWritableDatabase().insertWithOnConflict("chat_groups", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String[] getGroupMembers(String id) {
        String members = groupColumn(id, "members");
        // null tells callers the group row is missing. An empty member string gives an empty
        // array, whereas split would return one empty entry.
        if (members == null) return null;
        return members.isEmpty() ? new String[0] : members.split(";");
    }

    public String getGroupName(String id) {
        String name = groupColumn(id, "name");
        // A missing group reads as an empty name.
        return name == null ? "" : name;
    }

    public int getGroupState(String id) {
        String state = groupColumn(id, "state");
        // The INTEGER column comes back from getString as text, for example "3", and is parsed
        // back to 3. A missing group reads as state 0.
        return state == null ? 0 : Integer.parseInt(state);
    }

    public void setGroupState(String id, int state) {
        updateGroup(id, "state", String.valueOf(state));
    }

    public void updateGroupMembers(String id, String members) {
        updateGroup(id, "members", members);
    }

    public void updateGroupName(String id, String name) {
        updateGroup(id, "name", name);
    }

    public void addGroupNotice(String callId, String groupId, String text) {
        ContentValues v = new ContentValues();
        v.put("call_id", callId);
        v.put("group_id", groupId);
        v.put("text", text);
        v.put("time", System.currentTimeMillis());
        getWritableDatabase().insert("group_notices", null, v);
    }

    /**
     * CONFLICT_IGNORE on (group_id, status) means adding the same status twice keeps one row.
     * removeGroupStatus deletes it by the same pair.
     */
    public void addGroupStatus(String id, short status) {
        ContentValues v = new ContentValues();
        v.put("group_id", id);
        v.put("status", status);
        getWritableDatabase().insertWithOnConflict("group_statuses", null, v, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removeGroupStatus(String id, short status) {
        getWritableDatabase().delete("group_statuses", "group_id = ? AND status = ?",
                new String[] {id, String.valueOf(status)});
    }

    /**
     * Changes one column of an existing group row. If no row has that id, nothing changes and no
     * row is created.
     */
    private void updateGroup(String id, String column, String value) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        getWritableDatabase().update("chat_groups", v, "id = ?", new String[] {id});
    }

    /**
     * Returns the first matching row's column as text, or null when no row has that id.
     */
    private String groupColumn(String id, String column) {
        try (Cursor c = getReadableDatabase().query("chat_groups", new String[] {column}, "id = ?",
                new String[] {id}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Selects the constant 1, so only the presence of a row is read. moveToFirst is true when at
     * least one row matches.
     */
    private boolean exists(String table, String where, String arg) {
        try (Cursor c = getReadableDatabase().query(table, new String[] {"1"}, where,
                new String[] {arg}, null, null, null)) {
            return c.moveToFirst();
        }
    }
}
