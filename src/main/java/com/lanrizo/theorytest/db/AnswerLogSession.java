package com.lanrizo.theorytest.db;

import java.util.Map;

/**
 * Answers read from the legacy questions_logs table that belong to one session: its time in
 * seconds since 2001, its vehicle index and the answers (accepted_id to 1L or -1L), the values a
 * test_logs row and insertAnswerLogs take.
 */
public class AnswerLogSession {

    private long date;
    private int vehicleIndex;
    private Map<String, Object> answers;

    public AnswerLogSession(long date, int vehicleIndex, Map<String, Object> answers) {
        this.date = date;
        this.vehicleIndex = vehicleIndex;
        this.answers = answers;
    }
}
