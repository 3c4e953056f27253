package flipboard.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One unit of database work, run by {@link FlipboardManager#runDbTransaction} against one table.
 * Subclasses read the current row of {@link #cursor} through the typed getters.
 */
public abstract class DatabaseHandler {
    public SQLiteDatabase db;
    public String table;
    public Cursor cursor;

    protected abstract void run();

    /**
     * Runs the handler against the given database and table; the last cursor is closed afterwards.
     */
    void execute(SQLiteDatabase db, String table) {
        this.db = db;
        this.table = table;
        try {
            run();
        } finally {
            closeCursor();
        }
    }

    private void closeCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    public void query(String sql, String... args) {
        closeCursor();
        cursor = db.rawQuery(sql, args);
    }

    private int column(String name) {
        return cursor.getColumnIndex(name);
    }

    public byte[] getBlob(String name) {
        int i = column(name);
        return i < 0 || cursor.isNull(i) ? null : cursor.getBlob(i);
    }

    public String getString(String name) {
        int i = column(name);
        return i < 0 || cursor.isNull(i) ? null : cursor.getString(i);
    }

    public long getLong(String name) {
        int i = column(name);
        return i < 0 || cursor.isNull(i) ? 0L : cursor.getLong(i);
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return getLong(name) != 0L;
    }

    /**
     * @return the new row id, or -1 on failure
     */
    public long insert(ContentValues cv) {
        return db.insert(table, null, cv);
    }

    /**
     * @return whether any row was updated
     */
    public boolean update(ContentValues cv, String where, String[] args) {
        return db.update(table, cv, where, args) > 0;
    }

    public void delete(String where, String[] args) {
        db.delete(table, where, args);
    }

    public int deleteRows(String where, String[] args) {
        return db.delete(table, where, args);
    }

    public boolean tableExists(String name) {
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{name});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }
}
