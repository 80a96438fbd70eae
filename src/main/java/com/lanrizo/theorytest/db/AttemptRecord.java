package com.lanrizo.theorytest.db;

import com.lanrizo.theorytest.auxiliary.AppUtils;

/**
 * One row of questions_logs_v2: a single answer to one question. The stored date is in seconds
 * since 2001 (AppUtils.currentTimestampSeconds); getTimestamp gives it in milliseconds since 1970.
 */
public class AttemptRecord {

    private long id;
    private String acceptedId;
    private int result;
    private long date;

    public AttemptRecord(long id, String acceptedId, int result, long date) {
        this.id = id;
        this.acceptedId = acceptedId;
        this.result = result;
        this.date = date;
    }

    public String getAcceptedId() {
        return acceptedId;
    }

    public String getQuestionKey() {
        return acceptedId;
    }

    /**
     * Positive for a correct answer, negative for a wrong one.
     */
    public int getResult() {
        return result;
    }

    /**
     * The result as text, the form the cloud copy of a test log keeps.
     */
    public String getAttempt() {
        return String.valueOf(result);
    }

    public long getTimestamp() {
        return AppUtils.fromFirebaseSeconds(date);
    }
}
