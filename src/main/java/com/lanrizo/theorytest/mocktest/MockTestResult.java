/*
 * Holds one mock test's name, score, question count and time spent, all fixed at construction and
 * exposed through getters only.
 */
package com.lanrizo.theorytest.mocktest;

public class MockTestResult {

    private String name;
    private int totalQuestions;
    private int score;
    private int timeSpent;

    /**
     * The parameters come in the order timeSpent, score, totalQuestions, which differs from the
     * field order, so callers must match this signature.
     */
    public MockTestResult(long testLogId, String name, int timeSpent, int score, int totalQuestions) {
        this.name = name;
        this.score = score;
        this.totalQuestions = totalQuestions;
        this.timeSpent = timeSpent;
    }

    public String getName() {
        return name;
    }

    public int getTotalQuestions() {
        return totalQuestions;
    }

    public int getScore() {
        return score;
    }

    public int getTimeSpent() {
        return timeSpent;
    }

}
