/*
 * Immutable holder for one test_logs row, filled only through the constructor. Three values have
 * two getters each (getDate and getTimestamp, getDuration and getTimeSpent, getResult and
 * getPercentage), and both getters of a pair return the same field, so callers may use either
 * name.
 */
package com.lanrizo.theorytest.db;

/**
 * One row of test_logs. The date is in seconds since 2001, the duration in seconds and the
 * result in percent.
 */
public class TestLogRecord {

    private long id;
    private long date;
    private int duration;
    private boolean mock;
    private float result;
    private int vehicleIndex;

    public TestLogRecord(long id, long date, int duration, boolean mock, float result, int vehicleIndex) {
        this.id = id;
        this.date = date;
        this.duration = duration;
        this.mock = mock;
        this.result = result;
        this.vehicleIndex = vehicleIndex;
    }

    public long getId() {
        return id;
    }

    public long getDate() {
        return date;
    }

    /**
     * Returns the same field as getDate, so a change to how the date is stored affects both
     * getters.
     */
    public long getTimestamp() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

    public int getTimeSpent() {
        return duration;
    }

    public boolean isMock() {
        return mock;
    }

    public float getResult() {
        return result;
    }

    public float getPercentage() {
        return result;
    }

    public int getVehicleIndex() {
        return vehicleIndex;
    }
}
