/*
 * Keeps saved scan results in one SQLite table, where each row holds an email, a file name, a date
 * string and a text under an auto-increment id. Rows are looked up, replaced, renamed and deleted
 * by file name, which the table does not make unique, so each of those calls acts on every row
 * with that name. The schema is version 1, and a higher version drops the table and recreates it
 * empty.
 */
package galrodor.imagetotext.pdftotext;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The saved scan records: id, email, file name, date, text
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "saved_files.db";
    public static final String TABLE_NAME = "saved_files";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, email TEXT, file_name TEXT, date TEXT, text TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public Cursor getSavedFiles() {
        // The caller owns the returned cursor and must close it; columns come in table order id,
        // email, file_name, date, text, so index 3 is the date and 4 the text.
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME, null);
    }

    public Cursor getRecord(String fileName) {
        return getReadableDatabase().rawQuery("SELECT * FROM " + TABLE_NAME + " WHERE file_name = ?", new String[]{fileName});
    }

    public boolean recordExists(String fileName) {
        Cursor cursor = getRecord(fileName);
        // Only the count is needed, so the cursor is closed here instead of being handed back.
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    public void deleteSavedFile(String fileName) {
        getWritableDatabase().delete(TABLE_NAME, "file_name = ?", new String[]{fileName});
    }

    public void insertRecord(String email, String fileName, String date, String text) {
        getWritableDatabase().insert(TABLE_NAME, null, recordValues(email, fileName, date, text));
    }

    public void updateRecord(String email, String oldName, String newName, String date, String text) {
        // Rows are matched by oldName and all four columns are overwritten, so passing the same
        // name twice replaces date and text in place, while a different newName renames; if no row
        // has oldName nothing changes and nothing is inserted.
        getWritableDatabase().update(TABLE_NAME, recordValues(email, newName, date, text), "file_name = ?", new String[]{oldName});
    }

    private ContentValues recordValues(String email, String fileName, String date, String text) {
        ContentValues values = new ContentValues();
        values.put("email", email);
        values.put("file_name", fileName);
        values.put("date", date);
        values.put("text", text);
        return values;
    }
}
