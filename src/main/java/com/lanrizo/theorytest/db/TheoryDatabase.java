/*
 * Wraps a bundled SQLite asset database of theory-test questions, answers and categories, together
 * with the user's answer logs, test logs, question flags and owned items. The constructor opens
 * the writable database and fixes, from one primary/secondary choice, the category table and
 * topic-index columns that later queries splice into their SQL, so each instance serves one
 * question set. Question reads go through queryQuestions or queryUnlockedQuestions: the question
 * rows are fetched first, then one second query loads all their answers by accepted_id. Log, flag
 * and owned-item rows carry need_upload columns that callers read and then clear. Static variants
 * take an explicit SQLiteDatabase so they can run without an instance.
 */
package com.lanrizo.theorytest.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.db.dbassethelper.SQLiteAssetHelper;
import com.lanrizo.theorytest.mocktest.MockTestResult;
import com.lanrizo.theorytest.practice.topics.CategoryItem;
import com.lanrizo.theorytest.questions.Question;
import com.lanrizo.theorytest.questions.QuestionFragment;
import com.lanrizo.theorytest.questions.ReviewSummary;
import com.lanrizo.theorytest.startscreen.f.UnlockRewards;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Helper over the asset database named theory_database.db at schema version 9; onDatabaseUpgraded
 * is overridden to re-grant earned category unlocks after an upgrade.
 */
public class TheoryDatabase extends SQLiteAssetHelper {

    /**
     * Kept for SharedPreferences lookups in storeAnswerResult and resetAttempts.
     */
    private Context context;
    /**
     * Opened writable once in the constructor and shared by every instance method; static methods
     * take their own database argument instead.
     */
    public SQLiteDatabase database;
    /**
     * Loaded lazily the first time a case-study result is stored, then reused.
     */
    private SharedPreferences casePrefs;
    /**
     * Chooses which topic-index column getAnswerLogSessions filters on and which category table
     * countAllCategories and countCategoriesInUse read.
     */
    private boolean primary;

    /**
     * Written into new test logs and used as the filter in getMockTestLogs; the constructor
     * replaces -1 with the value from vehicleIndexFor, which is 3 for either set.
     */
    private int vehicleIndex = -1;

    /**
     * These five strings go straight into SQL text and are set together in the constructor, so the
     * category table, its topic_index column and the matching questions column always refer to the
     * same set.
     */
    private String categoriesTable = null;
    private String topicIndexColumn = null;
    private String validTopicFilter = null;
    private String categoryTopicColumn = null;
    private String questionTopicColumn = null;

    /**
     * getWritableDatabase is called before the five query strings are assigned, so those fields
     * are still null during that call.
     */
    public TheoryDatabase(Context context, boolean primaryQuestions) {
        super(context, "theory_database.db", null, 9);
        this.context = context;
        database = getWritableDatabase();

        // init shortcuts
        primary = primaryQuestions;

        // Both branches fill the same fields for their own set; for the primary set the
        // valid-topic filter becomes primary_topic_index>=0, which drops questions whose topic
        // index is negative.
        if (primaryQuestions) {
            categoriesTable = "primary_categories";
            topicIndexColumn = "primary_topic_index";
            validTopicFilter = "primary_topic_index>=0";
            categoryTopicColumn = "primary_categories.topic_index";
            questionTopicColumn = "questions.primary_topic_index";
            // vehicleIndexFor ignores its argument, so both branches store 3.
            vehicleIndex = vehicleIndexFor(primaryQuestions);
        } else {
            categoriesTable = "secondary_categories";
            topicIndexColumn = "secondary_topic_index";
            validTopicFilter = "secondary_topic_index>=0";
            categoryTopicColumn = "secondary_categories.topic_index";
            questionTopicColumn = "questions.secondary_topic_index";
            vehicleIndex = vehicleIndexFor(primaryQuestions);
        }
    }

    // Insertions
    public long insertOwnedItem(String name, String id, String userId, boolean unsentToFirebase) {
        // The upload flag is stored as 1 or 0; the result is the new row id, or -1 when
        // SQLiteDatabase.insert fails.
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("unique_id", id);
        cv.put("user_id", userId);
        cv.put("owned_item_need_upload", unsentToFirebase?1:0);

        return database.insert("owned_items", null, cv);
    }

    /**
     * Uses the vehicle index fixed at construction.
     */
    public long insertTestLog(long date, long duration, boolean isMockTest, double score, boolean unsentToFirebase) {
        return insertTestLog(this.database, date, duration, isMockTest, score, vehicleIndex, unsentToFirebase);
    }

    /**
     * Same insert, but the caller supplies the vehicle index stored on the row.
     */
    public long insertTestLog(long date, long duration, boolean isMockTest, double score, long vehicleIndex, boolean unsentToFirebase) {
        return insertTestLog(this.database, date, duration, isMockTest, score, vehicleIndex, unsentToFirebase);
    }

    /**
     * Static so it can write to any open database; both booleans are stored as 1 or 0, and the
     * return is the new row id or -1 on failure.
     */
    public static long insertTestLog(SQLiteDatabase database, long date, long duration, boolean isMockTest,
                                     double score, long vehicleIndex, boolean unsentToFirebase) {
        ContentValues cv = new ContentValues();
        cv.put("date", date);
        cv.put("duration", duration);
        cv.put("is_mock", isMockTest ? 1 : 0);
        cv.put("result", score);
        cv.put("vehicle_index", vehicleIndex);
        cv.put("test_need_upload", unsentToFirebase ? 1 : 0);

        return database.insert("test_logs", null, cv);
    }

    /**
     * Runs the batch insert on this instance's database.
     */
    public void insertAnswerLogs(Map<String, ?> logs, long date) {
        insertAnswerLogs(this.database, logs, date);
    }

    /**
     * Each map value is answered_correctly, as a number or as its text (the synced form); an
     * empty map inserts nothing.
     */
    public static void insertAnswerLogs(SQLiteDatabase database, Map<String, ?> logs, long date) {
        // An empty map returns before a statement or transaction is opened.
        if(logs.size() <= 0) return;

        // One compiled statement is rebound for every entry, and the transaction makes the batch
        // all-or-nothing.
        SQLiteStatement insertStatement = database.compileStatement("INSERT INTO " +
                "questions_logs_v2(accepted_id, answered_correctly, date) VALUES (?,?,?);");
        database.beginTransaction();

        try {
            for(Map.Entry<String, ?> e : logs.entrySet()) {
                // Resets the previous row's bindings before the three parameters are bound again.
                insertStatement.clearBindings();
                insertStatement.bindString(1, e.getKey());
                // Going through String.valueOf accepts a Long, an Integer or text such as -1; a
                // value that does not parse throws NumberFormatException, and the finally block
                // then ends the transaction without marking it successful, so none of the rows are
                // kept.
                insertStatement.bindLong(2, Long.parseLong(String.valueOf(e.getValue())));
                insertStatement.bindLong(3, date);

                insertStatement.execute();
            }

            // Reached only after every entry has executed, so a commit needs the whole batch.
            database.setTransactionSuccessful();
        } finally {
            // endTransaction commits only when setTransactionSuccessful ran and otherwise rolls
            // back; the statement is closed on both paths.
            database.endTransaction();
            insertStatement.close();
        }
    }

    /**
     * Stamps the change with the current time in seconds from AppUtils.
     */
    public void setFlag(long rowid, boolean flag, boolean unsentToFirebase) {
        updateFlag(rowid, flag, AppUtils.currentTimestampSeconds(), unsentToFirebase);
    }

    /**
     * The Boolean values are bound as 1 or 0; the row is matched by _id.
     */
    public void updateFlag(long rowid, boolean flag, long flaggedTime, boolean unsentToFirebase) {
        ContentValues cv = new ContentValues();
        cv.put("is_flagged", flag);
        cv.put("flagged_time", flaggedTime);
        cv.put("flagged_need_upload", unsentToFirebase);

        database.update("questions", cv, "_id=?", new String[] { String.valueOf(rowid) });
    }

    /* Deletions */
    public void clearFlags() {
        // Touches every question row, sets flagged_time to 0 and records no reset time, unlike
        // resetFlags.
        ContentValues cv = new ContentValues();
        cv.put("is_flagged", 0);
        cv.put("flagged_time", 0);
        cv.put("flagged_need_upload", 0);
        database.update("questions", cv, null, null);
    }

    /**
     * The where text is used as given; null deletes every answer log.
     */
    public void deleteAnswerLogs(String where) {
        database.delete("questions_logs_v2", where, null);
    }

    /**
     * Same contract as deleteAnswerLogs, for test_logs.
     */
    public void deleteTestLogs(String where) {
        database.delete("test_logs", where, null);
    }

    /**
     * For date 1000 the clause becomes date<1000, so rows logged exactly at 1000 remain.
     */
    public void deleteAnswerLogsBefore(long date) {
        deleteAnswerLogs("date<" + date);
    }

    public void deleteTestLogsBefore(long date) {
        deleteTestLogs("date<" + date);
    }

    /**
     * A null where clause removes every answer log.
     */
    public void clearQuestionLogs() {
        deleteAnswerLogs(null);
    }

    /**
     * A null where clause removes every test log.
     */
    public void clearTestLogs() {
        deleteTestLogs(null);
    }

    /**
     * Unflags every question and stamps all of them with now, so a later resetFlagsBefore with an
     * earlier time does nothing; returns the time it stored.
     */
    public long resetFlags(SharedPreferences settings) {
        ContentValues cv = new ContentValues();
        cv.put("is_flagged", 0);
        long now = AppUtils.currentTimestampSeconds();
        cv.put("flagged_time", now);
        cv.put("flagged_need_upload", 0);
        database.update("questions", cv, null, null);
        // commit writes synchronously, so the stored reset time is saved before the method
        // returns.
        settings.edit().putLong("flags_last_reset_time", now).commit();
        return now;
    }

    // Clears flags set before the given time, unless a later reset was already applied
    public void resetFlagsBefore(SharedPreferences settings, long resetTime) {
        // Only a time newer than the stored reset acts: with 500 stored, a resetTime of 400
        // changes nothing, while 600 clears flags whose flagged_time is below 600, stamps those
        // rows with 600 and stores 600.
        if(resetTime > settings.getLong("flags_last_reset_time", 0L)) {
            ContentValues cv = new ContentValues();
            cv.put("is_flagged", 0);
            cv.put("flagged_time", resetTime);
            cv.put("flagged_need_upload", 0);
            // Flags set at or after resetTime keep their state.
            String where = "flagged_time<" + resetTime;
            database.update("questions", cv, where, null);
            settings.edit().putLong("flags_last_reset_time", resetTime).commit();
        }
    }

    /**
     * Matches one row by _id.
     */
    public void setLastCorrectAttempts(long questionId, int value) {
        ContentValues cv = new ContentValues();
        cv.put("last_correct_attempts", value);
        database.update("questions", cv, "_id=?", new String[] { String.valueOf(questionId) });
    }

    /**
     * Updates every questions row that carries this accepted_id.
     */
    public void setLastCorrectAttemptsByAcceptedId(String acceptedId, int value) {
        ContentValues cv = new ContentValues();
        cv.put("last_correct_attempts", value);
        database.update("questions", cv, "accepted_id=?", new String[] { acceptedId });
    }

    // Case study results live in preferences, question results in the database
    public void storeAnswerResult(String acceptedId, int value) {
        // Case-study ids are recognised by the CaseStudy suffix and saved under that id as the
        // preference key; apply writes asynchronously.
        if(acceptedId.endsWith("CaseStudy")) {
            if(casePrefs == null) {
                casePrefs = context.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE);
            }
            casePrefs.edit().putInt(acceptedId, value).apply();
        } else {
            setLastCorrectAttemptsByAcceptedId(acceptedId, value);
        }
    }

    /**
     * The column reset covers every questions row whatever the argument; case-study results are
     * cleared only when primaryQuestions is true.
     */
    public void resetAttempts(boolean primaryQuestions) {
        ContentValues cv = new ContentValues();
        cv.put("last_correct_attempts", 0);
        database.update("questions", cv, null, null);
        if(primaryQuestions) {
            context.getSharedPreferences("prefs_case_studies", Context.MODE_PRIVATE).edit().clear().apply();
        }
    }

    /**
     * Looks the name up in sqlite_master as a bound parameter and returns true when at least one
     * table row matches; the cursor is closed on both paths.
     */
    public static boolean tableExists(final SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                new String[] { tableName });
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    public static boolean hasTestLogsTable(final SQLiteDatabase db) {
        return tableExists(db, "test_logs");
    }

    public static boolean hasSecondaryCategoriesTable(final SQLiteDatabase db) {
        return tableExists(db, "secondary_categories");
    }

    public static boolean hasPrimaryCategoriesTable(final SQLiteDatabase db) {
        return tableExists(db, "primary_categories");
    }

    /**
     * Runs the static unlock on this instance's database.
     */
    public void resetCategoryLocks(boolean primary) {
        resetCategoryLocks(database, primary);
    }

    /**
     * Unlocks every category of the chosen set.
     */
    public static void resetCategoryLocks(SQLiteDatabase database, boolean primary) {
        ContentValues cv = new ContentValues();
        cv.put("is_locked", 0);
        database.update(primary ? "primary_categories" : "secondary_categories", cv, null, null);
    }

    // Bulk retrievals

    public List<Question> retrieveRandomQuestions(int number) {
        // The SQL picks up to number unlocked questions in random order; the list is then shuffled
        // again in memory with a Random seeded from System.nanoTime.
        List<Question> questions = queryUnlockedQuestions(null, null, null, "RANDOM()", String.valueOf(number));
        long seed = System.nanoTime();
        Collections.shuffle(questions, new Random(seed));
        return questions;
    }

    /**
     * Builds the selection from the ids; for {3, -1, 5} on the primary set with filter 1 it reads
     * ((primary_topic_index IN (3,5)) OR (is_flagged>0 )) AND (last_correct_attempts=0 ). Filter 2
     * keeps questions with a negative last_correct_attempts, and any other value adds no filter. A
     * null or empty array throws. Questions come from queryQuestions, so locked categories are
     * included, and a number of 0 or less means no limit.
     */
    public List<Question> retrieveRandomQuestions(long[] categoriesIds, int questionTypeFilter, int number) {
        if(categoriesIds == null || categoriesIds.length <= 0)
            throw new RuntimeException("retrieveQuestionsForSeveralCategories(): no selectedGroupHeaders");
        StringBuilder selection = null;
        boolean flags = false;
        for(int i = 0; i < categoriesIds.length; ++i) {
            // check for flagged
            if(categoriesIds[i] == -1) {
                flags = true;
                continue;
            }
            if(selection == null) {
                selection = new StringBuilder();
                selection.append("(");
                selection.append("(");
                selection.append(topicIndexColumn);
                selection.append(" IN (");
                selection.append(categoriesIds[i]);
                selection.append(",");
            } else {
                selection.append(categoriesIds[i]);
                selection.append(",");
            }
        }
        if(selection != null) {
            // Replaces the trailing comma with the ) that closes the IN list.
            selection.replace(selection.length() - 1, selection.length(), ")");
            selection.append(")");
        }
        if(flags) {
            if(selection != null) {
                selection.append(" OR (");
                selection.append("is_flagged");
                selection.append(">0 )");
            } else {
                // With only the flagged marker the selection becomes ((is_flagged>0 ) before the
                // closing parenthesis below.
                selection = new StringBuilder();
                selection.append("(");
                selection.append("(");
                selection.append("is_flagged");
                selection.append(">0 )");
            }
        }
        // Closes the outer parenthesis opened with the first clause, so the type filter applies to
        // the whole topic-or-flag condition.
        selection.append(")");
        switch(questionTypeFilter) {
            case 1:
                selection.append(" AND (");
                selection.append("last_correct_attempts");
                selection.append("=0 )");
                break;
            case 2:
                selection.append(" AND (");
                selection.append("last_correct_attempts");
                selection.append("<0 )");
                break;
        }
        // queryQuestions also ANDs in the valid-topic filter.
        List<Question> questions = queryQuestions(selection.toString(), null, "RANDOM()", number > 0 ? String.valueOf(number) : null);
        long seed = System.nanoTime();
        Collections.shuffle(questions, new Random(seed));
        return questions;
    }

    /**
     * Unattempted questions from unlocked categories in random order, with no limit.
     */
    public List<Question> getUnattemptedQuestions() {
        return queryUnlockedQuestions("last_correct_attempts=0", null, null, "RANDOM()", null);
    }

    /**
     * Ascending order puts the lowest last_correct_attempts values first; RANDOM() shuffles
     * questions that share a value.
     */
    public List<Question> getAttemptedQuestionsSorted() {
        return queryUnlockedQuestions("last_correct_attempts <> 0", null, null, "last_correct_attempts ASC, RANDOM()", null);
    }

    @Override
    public void onDatabaseUpgraded(Context context) {
        // Each completed reward flag in app_settings triggers one unlockNextCategory call, so at
        // most five categories are unlocked here, followed by the update dialog.
        super.onDatabaseUpgraded(context);
        SharedPreferences settings = context.getSharedPreferences("app_settings", 0);
        // Analytics default to enabled when the setting has never been saved.
        boolean analyticsEnabled = settings.getBoolean("analytics_enabled_current_value", true);

        if(settings.getBoolean("rate_done", false)) {
            UnlockRewards.unlockNextCategory(context, analyticsEnabled);
        }
        if(settings.getBoolean("sharing_on_facebook_done", false)) {
            UnlockRewards.unlockNextCategory(context, analyticsEnabled);
        }
        if(settings.getBoolean("like_us_on_facebook_done", false)) {
            UnlockRewards.unlockNextCategory(context, analyticsEnabled);
        }
        if(settings.getBoolean("referral_count_opening_extra_category_done", false)) {
            UnlockRewards.unlockNextCategory(context, analyticsEnabled);
        }
        if(settings.getBoolean("sharing_on_twitter_done", false)) {
            UnlockRewards.unlockNextCategory(context, analyticsEnabled);
        }

        AppUtils.createDatabaseUpdatedDialog(context).show();
    }

    /**
     * Matches at the start of a word: the pattern string% matches text that starts with it, and %
     * string% matches it after a space, so brake finds Use the brake but not handbrake. Answer
     * texts are searched through a subquery on accepted_id, and only unlocked questions are
     * returned.
     */
    public List<Question> searchQuestions(String string) {
        return queryUnlockedQuestions("((question LIKE ? OR question LIKE ?) OR (accepted_id IN (SELECT accepted_id FROM answers WHERE answer LIKE ? OR answer LIKE ?)))",
                new String[]{ string + "%", "% " + string + "%", string + "%", "% " + string + "%" },
                null, null, null);
    }

    public boolean isSecondaryCategoriesPresent() {
        return hasSecondaryCategoriesTable(database);
    }

    /**
     * Maps topic_index to name for this instance's set; the map is empty when the table has no
     * rows.
     */
    public HashMap<Long, String> getTopicNames() {
        HashMap<Long, String> result = new HashMap<>();
        Cursor cursor = database.query(categoriesTable,
                new String[]{"topic_index", "name"},
                null, null, null, null, null);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                long topicIndex = cursor.getLong(cursor.getColumnIndex("topic_index"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                result.put(topicIndex, name);
            } while(cursor.moveToNext());
            cursor.close();
        }
        return result;
    }

    /**
     * Topic indexes of the categories in this set with is_locked=0.
     */
    public List<Long> getUnlockedTopicIndexes() {
        List<Long> result = new ArrayList<>();
        Cursor cursor = database.query(categoriesTable,
                new String[]{"topic_index"},
                "is_locked=0", null, null, null, null, null);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                result.add(cursor.getLong(cursor.getColumnIndex("topic_index")));
            } while(cursor.moveToNext());
            cursor.close();
        }
        return result;
    }

    // Runs a raw query: index 0 holds the result rows, index 1 a status message
    public ArrayList<Cursor> getData(String query) {
        // The query cursor is left open at its first row for the caller to close; an empty result
        // leaves slot 0 null while slot 1 still reports Success.
        SQLiteDatabase writableDatabase = getWritableDatabase();
        String[] columns = {"mesage"};
        ArrayList<Cursor> result = new ArrayList<>(2);
        MatrixCursor statusCursor = new MatrixCursor(columns);
        // Both slots are filled with null first so set(0, …) and set(1, …) are valid.
        result.add(null);
        result.add(null);
        try {
            Cursor cursor = writableDatabase.rawQuery(query, null);
            statusCursor.addRow(new Object[] {"Success"});
            result.set(1, statusCursor);
            if(cursor != null && cursor.getCount() > 0) {
                result.set(0, cursor);
                cursor.moveToFirst();
            }
            return result;
        } catch(SQLException e) {
            Log.d("printing exception", e.getMessage());
            // Prefixing with an empty string turns a null message into the text null.
            statusCursor.addRow(new Object[] {"" + e.getMessage()});
            result.set(1, statusCursor);
            return result;
        } catch(Exception e) {
            Log.d("printing exception", e.getMessage());
            statusCursor.addRow(new Object[] {"" + e.getMessage()});
            result.set(1, statusCursor);
            return result;
        }
    }

    /**
     * Rebuilds stored results from the full answer log: rows are sorted by question and then by
     * date, each question's score is folded with QuestionFragment.calculateScoreDelta starting
     * from 0, and the final score goes through storeAnswerResult, so case-study ids land in
     * preferences. Nothing is written when the log is empty.
     */
    public void buildAnswerLogs() {
        String questionId = null;
        int score = 0;
        Map<String, Object> answers = new HashMap<>();
        Cursor cursor = database.query("questions_logs_v2",
                new String[] { "_id", "accepted_id", "answered_correctly", "date" },
                null, null,
                null, null, "accepted_id ASC, date ASC");
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            questionId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            int isCorrect = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
            // The first row opens the first question's running score.
            score = QuestionFragment.calculateScoreDelta(0, isCorrect > 0);
            answers.put(questionId, score);
            while(cursor.moveToNext()) {
                String accepted = cursor.getString(cursor.getColumnIndex("accepted_id"));
                isCorrect = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
                // TextUtils.equals also compares null ids without throwing.
                if(TextUtils.equals(accepted, questionId)) {
                    score = QuestionFragment.calculateScoreDelta(score, isCorrect > 0);
                } else {
                    // The question changed, so its finished score is saved and the next one starts
                    // from 0.
                    answers.put(questionId, score);
                    questionId = accepted;
                    score = QuestionFragment.calculateScoreDelta(0, isCorrect > 0);
                }
            }
            // The last question never meets a change of id inside the loop, so its score is saved
            // here.
            answers.put(questionId, score);
            cursor.close();
            for(Map.Entry<String, Object> e : answers.entrySet()) {
                // Every value put into the map is an int, so the cast holds.
                storeAnswerResult(e.getKey(), (Integer)e.getValue());
            }
        }
    }

    /**
     * Groups by question, not by time: each inner list holds one question's attempts from oldest
     * to newest, for example rows A@1, A@5, B@2 give [[A@1, A@5], [B@2]]. The join on questions
     * keeps only logs whose question has a valid topic in this instance's set.
     */
    public List<List<AttemptRecord>> getAnswerLogSessions() {
        List<List<AttemptRecord>> result = new ArrayList<>();
        StringBuilder query = new StringBuilder();
        query.append("SELECT " +
                "questions_logs_v2." +
                "_id," +
                "questions_logs_v2." +
                "accepted_id" +
                "," +
                "answered_correctly" +
                "," +
                "date");
        query.append(" FROM questions_logs_v2 JOIN questions");
        query.append(" ON " +
                "questions_logs_v2." +
                "accepted_id" +
                "=" +
                "questions" +
                "." +
                "accepted_id");
        if(primary)
            query.append(" WHERE questions.primary_topic_index>=0");
        else
            query.append(" WHERE questions.secondary_topic_index>=0");
        query.append(" ORDER BY " +
                "questions_logs_v2." +
                "accepted_id" +
                " ASC, " +
                "date" +
                " ASC");
        Cursor cursor = database.rawQuery(query.toString(), null);
        if(cursor != null && cursor.getCount() > 0) {
            List<AttemptRecord> currentSession = null;
            cursor.moveToFirst();
            // The first list is created before the loop so the first row has a group to join.
            currentSession = new ArrayList<>();
            result.add(currentSession);
            long readId = cursor.getLong(cursor.getColumnIndex("_id"));
            String previousQuestionId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            int isCorrect = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
            long date = cursor.getLong(cursor.getColumnIndex("date"));

            currentSession.add(new AttemptRecord(readId, previousQuestionId, isCorrect, date));

            while(cursor.moveToNext()) {
                readId = cursor.getLong(cursor.getColumnIndex("_id"));
                String questionId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                isCorrect = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
                date = cursor.getLong(cursor.getColumnIndex("date"));

                // A new accepted_id starts a new list; the sort keeps each question's rows
                // adjacent.
                if(!previousQuestionId.equals(questionId)) {
                    previousQuestionId = questionId;
                    currentSession = new ArrayList<>();
                    result.add(currentSession);
                }

                // previousQuestionId already equals questionId here, after the switch above.
                currentSession.add(new AttemptRecord(readId, previousQuestionId, isCorrect, date));
            }

            cursor.close();
        }
        return result;
    }

    // Groups the logs by their date
    public HashMap<Long, List<AttemptRecord>> getQuestionLogs(String where) {
        // The where text is used as given, and null reads every row. Keys are exact date values,
        // and insertAnswerLogs gives all rows of one call the same date, so each call's answers
        // form one list.
        HashMap<Long, List<AttemptRecord>> result = new HashMap<>();
        Cursor cursor = database.query("questions_logs_v2",
                new String[] { "_id", "accepted_id", "answered_correctly", "date" },
                where, null,
                null, null, "date ASC");
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            List<AttemptRecord> currentSession = new ArrayList<>();
            long readId = cursor.getLong(cursor.getColumnIndex("_id"));
            String questionId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            int isCorrect = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
            long previousDate = cursor.getLong(cursor.getColumnIndex("date"));

            currentSession.add(new AttemptRecord(readId, questionId, isCorrect, previousDate));
            result.put(previousDate, currentSession);

            while(cursor.moveToNext()) {
                readId = cursor.getLong(cursor.getColumnIndex("_id"));
                questionId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                isCorrect = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
                long date = cursor.getLong(cursor.getColumnIndex("date"));

                // Sorting by date makes equal dates adjacent, so a new list is needed only when
                // the date changes.
                if(date != previousDate) {
                    currentSession = new ArrayList<>();
                    result.put(date, currentSession);
                    previousDate = date;
                }

                currentSession.add(new AttemptRecord(readId, questionId, isCorrect, date));
            }

            cursor.close();
        }
        return result;
    }

    public List<Long> getTestLogDates() {
        return getTestLogDates(database);
    }

    /**
     * Returns every test log date, in the order the query yields.
     */
    public static List<Long> getTestLogDates(SQLiteDatabase database) {
        List<Long> result = new ArrayList<>();
        Cursor cursor = database.query("test_logs", new String[] {"date"}, null, null, null, null, null);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                result.add(date);
            } while(cursor.moveToNext());
            cursor.close();
        }
        return result;
    }

    /**
     * where and orderBy are used as given; the stored result is read back as a float.
     */
    public List<TestLogRecord> getTestLogs(String where, String orderBy) {
        List<TestLogRecord> result = new ArrayList<>();
        Cursor cursor = database.query("test_logs",
                new String[] {"_id", "date", "duration", "is_mock", "result", "vehicle_index" },
                where, null,
                null, null, orderBy);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            long id;
            long date;
            int duration;
            boolean isMock;
            float score;
            int vehicleIndex;
            do {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                date = cursor.getLong(cursor.getColumnIndex("date"));
                duration = cursor.getInt(cursor.getColumnIndex("duration"));
                isMock = cursor.getInt(cursor.getColumnIndex("is_mock")) > 0;
                score = cursor.getFloat(cursor.getColumnIndex("result"));
                vehicleIndex = cursor.getInt(cursor.getColumnIndex("vehicle_index"));

                result.add(new TestLogRecord(id, date, duration, isMock, score, vehicleIndex));
            } while(cursor.moveToNext());
            cursor.close();
        }
        return result;
    }

    /**
     * Test logs whose upload flag is set, in no fixed order.
     */
    public List<TestLogRecord> getTestsNeedingUpload() {
        String where = "(" +
                "test_need_upload" +
                ">0)";
        String orderBy = null;

        return getTestLogs(where, orderBy);
    }

    /**
     * Stores 1 or 0 on the row with this _id.
     */
    public void setTestNeedsUpload(long testLogId, boolean needsUpload) {
        ContentValues cv = new ContentValues();
        cv.put("test_need_upload", needsUpload?1:0);
        database.update("test_logs", cv, "_id=?", new String[] {String.valueOf(testLogId)});
    }

    /**
     * The name column becomes the product id and user_id the account hash of each PurchaseRecord.
     */
    public List<PurchaseRecord> getOwnedItems(String where, String orderBy) {
        List<PurchaseRecord> r = new ArrayList<>();
        Cursor cursor = database.query("owned_items",
                new String[] {"_id", "name", "unique_id", "user_id"},
                where, null,
                null, null, orderBy);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            long id;
            String productId;
            String uniqueId;
            String accountHash;
            do {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                productId = cursor.getString(cursor.getColumnIndex("name"));
                uniqueId = cursor.getString(cursor.getColumnIndex("unique_id"));
                accountHash = cursor.getString(cursor.getColumnIndex("user_id"));

                r.add(new PurchaseRecord(id, productId, uniqueId, accountHash));
            } while(cursor.moveToNext());
            cursor.close();
        }
        return r;
    }

    /**
     * True when at least one owned item has this name.
     */
    public boolean ownedItemExists(String productId) {
        Cursor cursor = database.query("owned_items", new String[] { "_id" }, "name=?",
                new String[] { String.valueOf(productId) }, null, null, null);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        return false;
    }

    /**
     * Owned items whose upload flag is set, in no fixed order.
     */
    public List<PurchaseRecord> getOwnedItemsNeedingUpload() {
        String where = "owned_item_need_upload" +
                ">0";

        String orderBy = null;

        return getOwnedItems(where, orderBy);
    }

    /**
     * Stores 1 or 0 on the row with this _id.
     */
    public void setOwnedItemNeedsUpload(long purchaseId, boolean needsUpload) {
        ContentValues cv = new ContentValues();
        cv.put("owned_item_need_upload", needsUpload?1:0);

        database.update("owned_items", cv, "_id=?", new String[] { String.valueOf(purchaseId) });
    }

    /**
     * Each non-empty part is wrapped in parentheses so an OR inside it cannot leak, for example a
     * OR b with x>=0 becomes (a OR b) AND (x>=0); one empty side returns the other, and both empty
     * returns null.
     */
    private String combineWhereClauses(String first, String second) {
        boolean firstEmpty = TextUtils.isEmpty(first);
        boolean secondEmpty = TextUtils.isEmpty(second);
        if(firstEmpty && !secondEmpty) {
            return second;
        }
        if(!firstEmpty && !secondEmpty) {
            return "(" + first + ") AND (" + second + ")";
        }
        if(!firstEmpty) {
            return first;
        }
        return null;
    }

    /**
     * Two-step load without the lock filter: the distinct question query, with the valid-topic
     * filter ANDed in, builds each Question and an IN list of the quoted accepted ids. A second
     * query loads all matching answers and appends each one to the answer list of its question. No
     * matching question gives an empty list.
     */
    public List<Question> queryQuestions(String where, String[] selectionArgs, String orderBy, String limit) {
        List<Question> questions = new ArrayList<>();

        Map<String, Question> questionsMapping = new HashMap<>();

        final String[] questionsIndexes = {"_id",
                "accepted_id", "image_name",
                "question",
                "explanation", topicIndexColumn,
                "is_flagged",
                "last_correct_attempts"};
        String adjustedWhere = combineWhereClauses(where, validTopicFilter);
        // The first argument true makes the query DISTINCT.
        Cursor cursor = database.query(true, "questions", questionsIndexes, adjustedWhere, selectionArgs, null, null, orderBy, limit);
        long id;
        String activeAcceptedId;
        String acceptedId;
        String imageName;
        String questionText;
        String explanation;
        List<ReviewSummary> reviewSummaries;
        final StringBuilder orClauseBuilder = new StringBuilder();
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            orClauseBuilder.append("accepted_id");
            orClauseBuilder.append(" IN (");
            do {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                imageName = cursor.getString(cursor.getColumnIndex("image_name"));
                questionText = cursor.getString(cursor.getColumnIndex("question"));
                explanation = cursor.getString(cursor.getColumnIndex("explanation"));
                // The topic index is read as an int and widened to long.
                long topicIndex = cursor.getInt(cursor.getColumnIndex(topicIndexColumn));
                int isFlaggedInteger = cursor.getInt(cursor.getColumnIndex("is_flagged"));
                int previousCorrect = cursor.getInt(cursor.getColumnIndex("last_correct_attempts"));

                Question question = new Question(id, acceptedId, imageName, questionText, explanation, new ArrayList<ReviewSummary>(), topicIndex, isFlaggedInteger > 0, previousCorrect);
                questions.add(question);
                // If two rows share an accepted_id, the later Question replaces the earlier one in
                // the map and receives all of that id's answers.
                questionsMapping.put(acceptedId, question);

                orClauseBuilder.append('\'');
                orClauseBuilder.append(acceptedId);
                orClauseBuilder.append('\'');
                orClauseBuilder.append(',');
            } while(cursor.moveToNext());
            // Swaps the trailing comma for ), so ids Q1 and Q2 give accepted_id IN ('Q1','Q2').
            orClauseBuilder.replace(orClauseBuilder.length() - 1, orClauseBuilder.length(), ")");
            cursor.close();
        } else if(cursor != null) {
            cursor.close();
        }
        // Returning here avoids running the answer query with an empty IN list.
        if(questionsMapping.size() == 0)
            return new ArrayList<>();

        final String[] answersIndexes = {"_id", "image_name", "answer", "accepted_id", "is_correct"};
        final String orClause = orClauseBuilder.toString();
        // Sorting by accepted_id keeps each question's answers together, and by _id keeps them in
        // stored order, so the loop switches lists only when the id changes.
        cursor = database.query("answers", answersIndexes, orClause, null, null, null, "accepted_id, _id ASC");
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            activeAcceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            id = cursor.getLong(cursor.getColumnIndex("_id"));
            imageName = cursor.getString(cursor.getColumnIndex("image_name"));
            // Answers are appended to the list returned by getAnswers for the first answer's
            // question.
            reviewSummaries = questionsMapping.get(activeAcceptedId).getAnswers();
            questionText = cursor.getString(cursor.getColumnIndex("answer"));
            acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            boolean isCorrect = cursor.getInt(cursor.getColumnIndex("is_correct")) > 0;
            reviewSummaries.add(new ReviewSummary(id, imageName, questionText, acceptedId, isCorrect));

            while(cursor.moveToNext()) {
                acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                imageName = cursor.getString(cursor.getColumnIndex("image_name"));
                questionText = cursor.getString(cursor.getColumnIndex("answer"));
                int isCorrectInteger = cursor.getInt(cursor.getColumnIndex("is_correct"));
                // A new accepted_id switches the target list to that question's answers.
                if(!activeAcceptedId.equals(acceptedId)) {
                    activeAcceptedId = acceptedId;
                    reviewSummaries = questionsMapping.get(activeAcceptedId).getAnswers();
                }
                reviewSummaries.add(new ReviewSummary(id, imageName, questionText, activeAcceptedId, isCorrectInteger > 0));
            }

            cursor.close();
        }
        return questions;
    }

    /**
     * Same two-step load as queryQuestions, but the questions are joined to this set's category
     * table on the topic index and only rows with is_locked=0 and a valid topic are kept; groupBy
     * is passed through to the query.
     */
    public List<Question> queryUnlockedQuestions(String where, String[] selectionArgs, String groupBy, String orderBy, String limit) {
        List<Question> questions = new ArrayList<>();

        Map<String, Question> questionsMapping = new HashMap<>();
        // _id is qualified because both joined tables have that column; the cursor still names it
        // _id.
        final String[] questionsIndexes = {"questions._id",
                "accepted_id", "image_name",
                "question",
                "explanation", questionTopicColumn,
                "is_flagged",
                "last_correct_attempts"};
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // For the primary set this reads questions JOIN primary_categories ON
        // questions.primary_topic_index=primary_categories.topic_index.
        builder.setTables("questions JOIN " + categoriesTable + " ON " + questionTopicColumn + "=" + categoryTopicColumn);
        // With a caller filter f the final clause is ((f) AND (is_locked=0)) AND
        // (primary_topic_index>=0) for the primary set.
        String adjustedWhere = combineWhereClauses(where, "is_locked=0");
        adjustedWhere = combineWhereClauses(adjustedWhere, validTopicFilter);
        Cursor cursor = builder.query(database, questionsIndexes, adjustedWhere, selectionArgs, groupBy, null, orderBy, limit);
        long id;
        String activeAcceptedId;
        String acceptedId;
        String imageName;
        String questionText;
        String explanation;
        List<ReviewSummary> reviewSummaries;
        final StringBuilder orClauseBuilder = new StringBuilder();
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            orClauseBuilder.append("accepted_id");
            orClauseBuilder.append(" IN (");
            do {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                imageName = cursor.getString(cursor.getColumnIndex("image_name"));
                questionText = cursor.getString(cursor.getColumnIndex("question"));
                explanation = cursor.getString(cursor.getColumnIndex("explanation"));
                long topicIndex = cursor.getInt(cursor.getColumnIndex(topicIndexColumn));
                int isFlaggedInteger = cursor.getInt(cursor.getColumnIndex("is_flagged"));
                int previousCorrect = cursor.getInt(cursor.getColumnIndex("last_correct_attempts"));

                Question question = new Question(id, acceptedId, imageName, questionText, explanation, new ArrayList<ReviewSummary>(), topicIndex, isFlaggedInteger > 0, previousCorrect);
                questions.add(question);
                questionsMapping.put(acceptedId, question);

                orClauseBuilder.append('\'');
                orClauseBuilder.append(acceptedId);
                orClauseBuilder.append('\'');
                orClauseBuilder.append(',');
            } while(cursor.moveToNext());
            orClauseBuilder.replace(orClauseBuilder.length() - 1, orClauseBuilder.length(), ")");
            cursor.close();
        } else if(cursor != null) {
            cursor.close();
        }
        // Returning here avoids running the answer query with an empty IN list.
        if(questionsMapping.size() == 0)
            return new ArrayList<>();

        final String[] answersIndexes = {"_id", "image_name", "answer", "accepted_id", "is_correct"};
        final String orClause = orClauseBuilder.toString();
        // Sorting by accepted_id keeps each question's answers together, so the loop below
        // switches lists only when the id changes.
        cursor = database.query("answers", answersIndexes, orClause, null, null, null, "accepted_id, _id ASC");
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            activeAcceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            id = cursor.getLong(cursor.getColumnIndex("_id"));
            imageName = cursor.getString(cursor.getColumnIndex("image_name"));
            reviewSummaries = questionsMapping.get(activeAcceptedId).getAnswers();
            questionText = cursor.getString(cursor.getColumnIndex("answer"));
            acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            boolean isCorrect = cursor.getInt(cursor.getColumnIndex("is_correct")) > 0;
            reviewSummaries.add(new ReviewSummary(id, imageName, questionText, acceptedId, isCorrect));

            while(cursor.moveToNext()) {
                acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                imageName = cursor.getString(cursor.getColumnIndex("image_name"));
                questionText = cursor.getString(cursor.getColumnIndex("answer"));
                int isCorrectInteger = cursor.getInt(cursor.getColumnIndex("is_correct"));

                // A new accepted_id switches the target list to that question's answers.
                if(!activeAcceptedId.equals(acceptedId)) {
                    activeAcceptedId = acceptedId;
                    reviewSummaries = questionsMapping.get(activeAcceptedId).getAnswers();
                }

                reviewSummaries.add(new ReviewSummary(id, imageName, questionText, activeAcceptedId, isCorrectInteger > 0));
            }

            cursor.close();
        }
        return questions;
    }

    /**
     * Number of unlocked categories in the chosen set, or -1 when the count query gives no row.
     */
    public static int countUnlockedCategories(SQLiteDatabase database, boolean primary) {
        return countUnlockedRows(database, primary ? "primary_categories" : "secondary_categories");
    }

    public static List<MockTestResult> getMockTestResults(SQLiteDatabase database) {
        return queryMockTestResults(database, "_id ASC");
    }

    /**
     * Reads every mock test result in the given order; the date is read as text, and the vehicle
     * index comes from vehicleIndexFor, which gives 3 whatever is_primary holds.
     */
    public static List<MockTestResult> queryMockTestResults(SQLiteDatabase database, String orderBy) {
        List<MockTestResult> result = new ArrayList<MockTestResult>();
        Cursor cursor = database.query("mock_test_results",
                new String[] {"_id", "date", "time_spent", "percent_correct", "is_primary"},
                null, null, null, null, orderBy);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                int timeSpent = cursor.getInt(cursor.getColumnIndex("time_spent"));
                int percentDone = cursor.getInt(cursor.getColumnIndex("percent_correct"));
                int vehicleIndex = vehicleIndexFor(cursor.getInt(cursor.getColumnIndex("is_primary")) > 0);
                result.add(new MockTestResult(id, date, timeSpent, percentDone, vehicleIndex));
            } while(cursor.moveToNext());
            cursor.close();
        }
        return result;
    }

    /**
     * Returns 3 for both values of primary.
     */
    private static int vehicleIndexFor(boolean primary) {
        return 3;
    }

    /**
     * Flag rows of questions whose flag change is waiting for upload.
     */
    public HashMap<String, FlagRecord> getFlaggedNeedingUpload() {
        String where = "(" +
                "flagged_need_upload" +
                ">0)";

        return getFlagRecords(where);
    }

    /**
     * Keyed by accepted_id, so a later row with the same id replaces the earlier one; the where
     * text is used as given, and null reads every question.
     */
    public HashMap<String, FlagRecord> getFlagRecords(String where) {
        final HashMap<String, FlagRecord> result = new HashMap<>();
        final String[] indexes = { "_id", "accepted_id", "is_flagged", "flagged_time" };
        final Cursor cursor = database.query("questions", indexes, where, null, null, null, null);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            long id;
            String acceptedId;
            boolean isFlagged;
            long lastChanged;
            do {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                acceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                isFlagged = cursor.getInt(cursor.getColumnIndex("is_flagged")) > 0;
                // flagged_time is read as a 32-bit int and then widened to long.
                lastChanged = cursor.getInt(cursor.getColumnIndex("flagged_time"));

                result.put(acceptedId, new FlagRecord(id, acceptedId, isFlagged, lastChanged));
            } while(cursor.moveToNext());
            cursor.close();
        }
        return result;
    }

    /**
     * Stores 1 or 0 on the question with this _id.
     */
    public void setFlagNeedsUpload(long questionId, boolean needsUpload) {
        ContentValues cv = new ContentValues();
        cv.put("flagged_need_upload", needsUpload?1:0);
        database.update("questions", cv, "_id=?", new String[] {String.valueOf(questionId)});
    }

    /**
     * Counts every category of this instance's set, locked or not.
     */
    public int countAllCategories() {
        return countCategories(database, primary);
    }

    /**
     * Returns -1 when the count query yields no row.
     */
    public static int countCategories(SQLiteDatabase database, boolean primary) {
        return countRows(database, primary ? "primary_categories" : "secondary_categories");
    }

    /**
     * Count(*) normally gives one row, so -1 is returned only when the cursor is null or empty.
     */
    public static int countUnlockedRows(SQLiteDatabase database, String table) {
        int count = -1;
        Cursor cursor = database.query(table, new String[] {"Count(*)"}, "is_locked=0", null, null, null, null, null);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("Count(*)"));
            cursor.close();
        }
        return count;
    }

    /**
     * Same as countUnlockedRows without the is_locked filter.
     */
    public static int countRows(SQLiteDatabase database, String table) {
        int count = -1;
        Cursor cursor = database.query(table, new String[] {"Count(*)"}, null, null, null, null, null, null);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("Count(*)"));
            cursor.close();
        }
        return count;
    }

    /**
     * Mock test logs for this instance's vehicle index, newest first, for example (is_mock>0) AND
     * (vehicle_index=3).
     */
    public List<TestLogRecord> getMockTestLogs() {
        return getTestLogs("(" +
                        "is_mock" +
                        ">0)" + " AND (vehicle_index=" + vehicleIndex + ")",
                "date" + " DESC");
    }

    // Rows whose answering times advance by one second each belong to the same session
    public static List<AnswerLogSession> loadAnswerLogSessions(SQLiteDatabase database, boolean primary) {
        // Reads the questions_logs table in time order and stores each answer as 1 when correct
        // and -1 otherwise. Times 100, 101, 102 and 110 give one session with the first three and
        // a new one at 110, because 110 is not the expected 103. Session times are converted with
        // AppUtils.toFirebaseSeconds.
        List<AnswerLogSession> sessions = new ArrayList<>();

        Cursor cursor = database.query("questions_logs", new String[] {
                "accepted_id", "answered_correctly", "answering_time", "is_primary"
        }, null, null, null, null, "answering_time ASC");

        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            String questionAcceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
            int isCorrect = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
            long timestamp = cursor.getLong(cursor.getColumnIndex("answering_time"));
            boolean isPrimary = cursor.getInt(cursor.getColumnIndex("is_primary")) > 0;

            long expectedTime = timestamp;
            long sessionTime = AppUtils.toFirebaseSeconds(timestamp);
            int vehicleIndex = vehicleIndexFor(isPrimary);

            Map<String, Object> answers = new HashMap<>();
            // Within one session, a second answer to the same question replaces the first in the
            // map.
            answers.put(questionAcceptedId, isCorrect > 0 ? 1L : -1L);

            // The session gets this map, and later rows in the same run keep putting entries into
            // that same map object.
            sessions.add(new AnswerLogSession(sessionTime, vehicleIndex, answers));

            while(cursor.moveToNext()) {
                // The expected time moves on by one second for each row, whether or not the
                // previous row matched.
                expectedTime += 1L;
                questionAcceptedId = cursor.getString(cursor.getColumnIndex("accepted_id"));
                isCorrect = cursor.getInt(cursor.getColumnIndex("answered_correctly"));
                timestamp = cursor.getLong(cursor.getColumnIndex("answering_time"));
                isPrimary = cursor.getInt(cursor.getColumnIndex("is_primary")) > 0;

                if(timestamp == expectedTime) {
                    answers.put(questionAcceptedId, isCorrect > 0 ? 1L : -1L);
                } else {
                    sessionTime = AppUtils.toFirebaseSeconds(timestamp);
                    vehicleIndex = vehicleIndexFor(isPrimary);
                    answers = new HashMap<>();
                    answers.put(questionAcceptedId, isCorrect > 0 ? 1L : -1L);
                    sessions.add(new AnswerLogSession(sessionTime, vehicleIndex, answers));
                    // The new session's timing restarts from this row's time.
                    expectedTime = timestamp;
                }
            }

            cursor.close();
        }

        return sessions;
    }

    /**
     * Counts questions in this set with is_locked=0 and a valid topic, binding params into the
     * filter; returns 0 when the count query gives no row.
     */
    public int countQuestionsMatching(String filter, String[] params) {
        int count = 0;

        SQLiteQueryBuilder questionsQueryBuilder = new SQLiteQueryBuilder();
        questionsQueryBuilder.setTables("questions JOIN " + categoriesTable + " ON " + questionTopicColumn + "=" + categoryTopicColumn);

        String adjustedWhere = combineWhereClauses(filter, "is_locked=0");
        adjustedWhere = combineWhereClauses(adjustedWhere, validTopicFilter);

        Cursor cursor = questionsQueryBuilder.query(database, new String[]{"Count(*)"}, adjustedWhere, params, null, null, null, null);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(cursor.getColumnIndex("Count(*)"));
            cursor.close();
        }

        return count;
    }

    public int countFlaggedQuestions() {
        // Counts flagged questions in unlocked categories only.
        return countQuestionsMatching("is_flagged>0", null);
    }

    public int countValidQuestions() {
        // Counts every question of this set, locked or not; countQuestions ANDs the filter with
        // itself, which keeps the same rows.
        return countQuestions(validTopicFilter, null);
    }

    private int countQuestions(String where, String[] whereArgs) {
        // Returns 0 when the count query gives no row.
        int result = 0;
        Cursor cursor = database.query("questions",
                new String[] {"Count(*)"},
                combineWhereClauses(where, validTopicFilter), whereArgs,
                null, null, null, null);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            result = cursor.getInt(cursor.getColumnIndex("Count(*)"));
            cursor.close();
        }
        return result;
    }

    /**
     * Walks the categories in _id order, skips those that are not completed and sets is_locked to
     * 0 on the first completed one; getCategories fills that flag from is_locked, so this is the
     * first locked category. Returns true only when exactly one row changed, and false when no
     * category is locked.
     */
    public boolean unlockFirstLockedCategory(boolean primary) {
        List<CategoryItem> categoryItems = getCategories(primary);
        for(CategoryItem ci : categoryItems) {
            if(!ci.isCompleted())
                continue;
            // The update below matches categories whose topic_index equals this group id.
            final long topicIndex = ci.getGroupId();
            ContentValues cv = new ContentValues();
            cv.put("is_locked", 0);
            String tableName = primary ? "primary_categories" : "secondary_categories";
            int nUpdated = database.update(tableName,
                    cv,
                    "topic_index=?",
                    new String[]{String.valueOf(topicIndex)});
            // Returns after the first candidate, whether or not the update changed a row.
            return nUpdated == 1;
        }
        return false;
    }

    /**
     * Categories come out in _id order, since the LinkedHashMap keeps insertion order. Each one
     * runs its own getPassRate query, which uses the set fixed at construction rather than the
     * primary argument. A second grouped query then sets each category's question count.
     */
    public List<CategoryItem> getCategories(boolean primary) {
        LinkedHashMap<Long, CategoryItem> rawResult = new LinkedHashMap<>();

        String[] columns = {"_id", "topic_index", "name", "image", "is_locked"};

        String table = primary ? "primary_categories" : "secondary_categories";
        Cursor cursor = database.query(table, columns, null, null, null, null, "_id ASC");
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                long topicIndex = cursor.getLong(cursor.getColumnIndex("topic_index"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String icon = cursor.getString(cursor.getColumnIndex("image"));
                int isLocked = cursor.getInt(cursor.getColumnIndex("is_locked"));

                float percentCorrect = getPassRate(topicIndex);

                // The pass rate is rounded to a whole percent; a topic with no questions divides
                // by zero, which SQLite turns into NULL and the cursor reads as 0.
                CategoryItem item = new CategoryItem(id, topicIndex, name, icon, isLocked > 0, Math.round(percentCorrect), 0);
                rawResult.put(topicIndex, item);
            } while(cursor.moveToNext());
            cursor.close();
        }

        // The question-count column follows the primary argument, not the instance's set.
        String topicColumnName = primary ? "primary_topic_index" : "secondary_topic_index";

        String[] topicCountColumns = {topicColumnName, "COUNT(" + topicColumnName + ")"};
        String where = topicColumnName + ">=0";


        // GROUP BY returns one count per topic index that has questions; categories without
        // questions keep the 0 given at construction.
        cursor = database.query("questions", topicCountColumns, where, null, topicColumnName, null, null, null);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                long topicIndex = cursor.getLong(cursor.getColumnIndex(topicColumnName));
                int countQuestions = cursor.getInt(cursor.getColumnIndex("COUNT(" + topicColumnName + ")"));

                CategoryItem item = rawResult.get(topicIndex);
                item.setQuestionCount(countQuestions);
            } while(cursor.moveToNext());
            cursor.close();
        }

        List<CategoryItem> result = new ArrayList<>(rawResult.size());
        for(Map.Entry<Long, CategoryItem> e : rawResult.entrySet()) {
            result.add(e.getValue());
        }

        return result;
    }

    /**
     * Percentage of the topic's questions whose last_correct_attempts is above 0; 100.0 forces
     * real division, so 3 of 12 gives 25.0. Locked categories are not excluded, and -1 is returned
     * only when the query gives no row.
     */
    public float getPassRate(long topicIndex) {
        float percentCorrect = -1.0f;

        Cursor cursor = database.rawQuery("SELECT 100.0*(SELECT Count(*) FROM questions WHERE "
                        + "(" + topicIndexColumn + "=" + topicIndex + ")"
                        + " AND "
                        + "(last_correct_attempts>0))/(SELECT Count(*) FROM questions WHERE "
                        + topicIndexColumn + "=" + topicIndex + ")",
                null);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            percentCorrect = cursor.getFloat(0);
            cursor.close();
        }

        return percentCorrect;
    }

    /**
     * Percentage of unlocked questions in this set whose last_correct_attempts equals attempts, so
     * 0 gives the share never attempted; 100.0 forces real division.
     */
    public float getPercentWithAttempts(int attempts) {
        float percentCorrect = -1.0f;

        Cursor cursor = database.rawQuery("SELECT 100.0*" +
                        "(SELECT Count(*) FROM questions" +
                        " JOIN " + categoriesTable +
                        " ON " + questionTopicColumn + "=" + categoryTopicColumn +
                        " WHERE last_correct_attempts=" + attempts + " AND is_locked=0)" +
                        "/(SELECT Count(*) FROM questions" +
                        " JOIN " + categoriesTable +
                        " ON " + questionTopicColumn + "=" + categoryTopicColumn +
                        " WHERE is_locked=0)",
                null);

        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            percentCorrect = cursor.getFloat(0);
            cursor.close();
        }

        return percentCorrect;
    }

    /**
     * Unlocked categories of this instance's set, or -1 when the count query gives no row.
     */
    public int countCategoriesInUse() {
        return countUnlockedCategories(database, primary);
    }

}
