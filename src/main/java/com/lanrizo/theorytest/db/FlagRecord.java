package com.lanrizo.theorytest.db;

/**
 * The flag state of one question; the date is flagged_time, in seconds since 2001.
 */
public class FlagRecord {

    private long id;
    private String acceptedId;
    private boolean flagged;
    private long date;

    public FlagRecord(long id, String acceptedId, boolean flagged, long date) {
        this.id = id;
        this.acceptedId = acceptedId;
        this.flagged = flagged;
        this.date = date;
    }

    public long getId() {
        return id;
    }

    public String getAcceptedId() {
        return acceptedId;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public long getDate() {
        return date;
    }
}
