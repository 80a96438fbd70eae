/*
 * Unit tests of TheoryDatabase against the shipped question bank, each with a freshly constructed
 * instance. They check random selection limited to unlocked categories, filtering by topic, flag
 * and result, the pass-rate statistics, and how test and answer logs are stored, grouped and
 * rebuilt into streaks.
 */
package com.lanrizo.theorytest.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.questions.Question;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TheoryDatabaseTest {

    private TheoryDatabase db;

    @Before
    public void open() {
        db = new TheoryDatabase(RuntimeEnvironment.getApplication(), true);
    }

    @Test
    public void shippedBankOpensWithUnlockedQuestionsOnly() {
        // 13 categories are shipped, and 11 of them are in use, so two are locked.
        assertEquals(13, db.countAllCategories());
        assertEquals(11, db.countCategoriesInUse());
        List<Question> mock = db.retrieveRandomQuestions(100);
        assertEquals(100, mock.size());
        List<Long> unlocked = db.getUnlockedTopicIndexes();
        // Every random question comes from an unlocked topic and has at least two answers.
        for (Question q : mock) {
            assertTrue(unlocked.contains(q.getTopicIndex()));
            assertTrue(q.getAnswers().size() >= 2);
        }
        assertTrue(db.unlockFirstLockedCategory(true));
        // Unlocking the first locked category raises the in-use count from 11 to 12.
        assertEquals(12, db.countCategoriesInUse());
    }

    @Test
    public void selectionByTopicFlagAndResultWithLimit() {
        long[] topic3 = {3};
        assertEquals(5, db.retrieveRandomQuestions(topic3, 0, 5).size());
        // A limit of -1 returns every question of the topic, while 5 caps it at five.
        List<Question> all = db.retrieveRandomQuestions(topic3, 0, -1);
        db.setFlag(all.get(0).getQuestionId(), true, true);
        db.setLastCorrectAttempts(all.get(1).getQuestionId(), -1);
        db.setLastCorrectAttempts(all.get(2).getQuestionId(), 1);
        assertEquals(1, db.countFlaggedQuestions());
        // Topic index -1 selects flagged questions; only the one flagged above is returned.
        assertEquals(1, db.retrieveRandomQuestions(new long[] {-1}, 0, -1).size());
        // Mode 1 leaves out the two questions given a streak, and mode 2 returns one of them.
        assertEquals(all.size() - 2, db.retrieveRandomQuestions(topic3, 1, -1).size());
        assertEquals(1, db.retrieveRandomQuestions(topic3, 2, -1).size());
        // One passing question in topic 3 gives 100/n percent, where n is the topic size; for
        // example, 20 questions gives 5 percent.
        assertEquals(100f / all.size(), db.getPassRate(3), 0.01f);
        // One question with a streak of 1 across the whole bank gives 100 divided by the total
        // question count.
        assertEquals(100f / db.countQuestionsMatching(null, null), db.getPercentWithAttempts(1), 0.01f);
        assertEquals("AB2001", db.queryQuestions("accepted_id='AB2001'", null, null, null).get(0).getAcceptedId());
    }

    @Test
    public void testLogWithAnswerLogsIsReadBackAndRebuilt() {
        long date = AppUtils.currentTimestampSeconds();
        // The log and its answers share the same date, which links them.
        db.insertTestLog(date, 600, true, 90.0, true);
        Map<String, Long> logs = new HashMap<>();
        logs.put("AB2001", 1L);
        logs.put("AB2003", -1L);
        db.insertAnswerLogs(logs, date);
        // Answer values are accepted as Long values and also as strings such as "1".
        Map<String, String> synced = new HashMap<>();
        synced.put("AB2001", "1");
        db.insertAnswerLogs(synced, date + 10);

        assertEquals(1, db.getMockTestLogs().size());
        // Both answers saved at the first date are grouped under that date.
        assertEquals(2, db.getQuestionLogs("date=" + date).get(date).size());
        List<List<AttemptRecord>> sessions = db.getAnswerLogSessions();
        // The two dates give two answer-log sessions.
        assertEquals(2, sessions.size());
        long now = System.currentTimeMillis();
        // Dates are stored in seconds, but timestamps are read back in milliseconds; the check
        // allows one minute from now.
        assertTrue(Math.abs(now - sessions.get(0).get(0).getTimestamp()) < 60000);

        db.buildAnswerLogs();
        // AB2001 was answered right twice, which rebuilds to a streak of 2; AB2003 was answered
        // wrong once, which gives -1.
        assertEquals(2, db.queryQuestions("accepted_id='AB2001'", null, null, null).get(0).getLastCorrectAttempts());
        assertEquals(-1, db.queryQuestions("accepted_id='AB2003'", null, null, null).get(0).getLastCorrectAttempts());
    }
}
