package com.lanrizo.hptlibrary.db.dbassethelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens a database shipped in assets/databases/ (copied on first use, upgraded by
 * assets/databases/&lt;name&gt;_upgrade_&lt;from&gt;-&lt;to&gt;.sql scripts): the work is done by the
 * android-sqlite-asset-helper library; this class joins it to the package the library code names.
 */
public class SQLiteAssetHelper extends com.readystatesoftware.sqliteasset.SQLiteAssetHelper {

    public SQLiteAssetHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
}
