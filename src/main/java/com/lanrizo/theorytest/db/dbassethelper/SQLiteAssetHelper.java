package com.lanrizo.theorytest.db.dbassethelper;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The library helper that copies assets/databases/NAME on first use. When the version given is
 * newer than the stored one, the shipped database replaces the old file (a forced upgrade), the
 * user tables and the user columns of questions are carried over from the old file, and then
 * onDatabaseUpgraded is called.
 */
public class SQLiteAssetHelper extends com.readystatesoftware.sqliteasset.SQLiteAssetHelper {

    private Context context;
    private File databaseFile;
    private File oldCopy;

    public SQLiteAssetHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
        setForcedUpgrade(version);
        databaseFile = new File(context.getApplicationInfo().dataDir + "/databases/" + name);
        if(databaseFile.exists()) {
            SQLiteDatabase old = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            int oldVersion = old.getVersion();
            old.close();
            if(oldVersion != 0 && oldVersion < version) {
                oldCopy = new File(databaseFile.getPath() + ".old");
                copyFile(databaseFile, oldCopy);
            }
        }
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        if(oldCopy != null) {
            File old = oldCopy;
            oldCopy = null;
            carryUserData(db, old);
            old.delete();
            onDatabaseUpgraded(context);
        }
        return db;
    }

    /**
     * Called once after the shipped database has replaced an older version.
     */
    public void onDatabaseUpgraded(Context context) {
    }

    private static void carryUserData(SQLiteDatabase db, File old) {
        db.execSQL("ATTACH DATABASE ? AS old", new Object[] { old.getPath() });
        try {
            carryTable(db, "test_logs", "date, duration, is_mock, result, vehicle_index, test_need_upload");
            carryTable(db, "questions_logs_v2", "accepted_id, answered_correctly, date");
            carryTable(db, "owned_items", "name, unique_id, user_id, owned_item_need_upload");
            StringBuilder update = new StringBuilder("UPDATE questions SET ");
            String[] userColumns = { "is_flagged", "flagged_time", "flagged_need_upload", "last_correct_attempts" };
            for(int i = 0; i < userColumns.length; i++) {
                update.append(i > 0 ? ", " : "").append(userColumns[i]).append("=(SELECT o.").append(userColumns[i])
                        .append(" FROM old.questions o WHERE o.accepted_id=questions.accepted_id)");
            }
            update.append(" WHERE accepted_id IN (SELECT accepted_id FROM old.questions)");
            db.execSQL(update.toString());
        } finally {
            db.execSQL("DETACH DATABASE old");
        }
    }

    // Copies the rows of a user table that the old file has; a table it lacks is skipped
    private static void carryTable(SQLiteDatabase db, String table, String columns) {
        if(DatabaseUtils.longForQuery(db, "SELECT Count(*) FROM old.sqlite_master WHERE type='table' AND name=?",
                new String[] { table }) > 0) {
            db.execSQL("INSERT INTO " + table + "(" + columns + ") SELECT " + columns + " FROM old." + table);
        }
    }

    private static void copyFile(File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }
}
