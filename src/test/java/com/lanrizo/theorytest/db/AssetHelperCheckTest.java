/*
 * Opens the database shipped as an asset through SQLiteAssetHelper at version 9 and checks its
 * category and question counts. It then writes user data and reopens at version 10. The upgrade
 * hook must run exactly once, the user's rows must survive, and the shipped category locks must
 * return.
 */
package com.lanrizo.theorytest.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.lanrizo.theorytest.db.dbassethelper.SQLiteAssetHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetHelperCheckTest {

    /**
     * Counts calls to onDatabaseUpgraded, so the test can check that the hook runs only when the
     * version rises.
     */
    static class Helper extends SQLiteAssetHelper {
        int upgrades = 0;
        Helper(Context context, int version) { super(context, "theory_database.db", null, version); }
        @Override public void onDatabaseUpgraded(Context context) { upgrades++; }
    }

    @Test
    public void assetOpensAndUpgradeKeepsUserData() {
        Context context = RuntimeEnvironment.getApplication();
        Helper first = new Helper(context, 9);
        SQLiteDatabase db = first.getWritableDatabase();
        // Opening at version 9 runs no upgrade: the counter stays at 0.
        assertEquals(9, db.getVersion());
        // 13 categories are shipped, and 121 questions belong to the unlocked ones.
        assertEquals(13, DatabaseUtils.longForQuery(db, "SELECT Count(*) FROM primary_categories", null));
        assertEquals(121, DatabaseUtils.longForQuery(db, "SELECT Count(*) FROM questions JOIN primary_categories ON questions.primary_topic_index=primary_categories.topic_index WHERE is_locked=0", null));
        // User data written before the upgrade: a mock test log, a streak and a flag on AB2001,
        // and every category unlocked.
        db.execSQL("INSERT INTO test_logs(date,duration,is_mock,result,vehicle_index,test_need_upload) VALUES (5,60,1,90,3,0)");
        db.execSQL("UPDATE questions SET last_correct_attempts=2, is_flagged=1 WHERE accepted_id='AB2001'");
        db.execSQL("UPDATE primary_categories SET is_locked=0");
        assertEquals(0, first.upgrades);
        first.close();

        Helper second = new Helper(context, 10);
        // Raising the version to 10 runs the upgrade hook once.
        db = second.getWritableDatabase();
        assertEquals(1, second.upgrades);
        assertEquals(10, db.getVersion());
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT Count(*) FROM test_logs WHERE is_mock=1", null));
        assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT last_correct_attempts FROM questions WHERE accepted_id='AB2001'", null));
        assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT is_flagged FROM questions WHERE accepted_id='AB2001'", null));
        // the shipped locks come back; the reward hook re-applies unlocks
        assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT Count(*) FROM primary_categories WHERE is_locked=1", null));
        second.close();
    }
}
