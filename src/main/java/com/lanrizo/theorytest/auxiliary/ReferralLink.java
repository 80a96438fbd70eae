package com.lanrizo.theorytest.auxiliary;

/**
 * A signed download link for a video pack: the URL, the time (ms) until which it may be used,
 * and the videos type it was made for (0 combined, 1 CGI extra). Kept as a Gson list in
 * "lnks2.txt" (AppUtils.saveReferralLink / loadReferralLinks).
 */
public class ReferralLink {

    private String uri;
    private long timestamp;
    private int theme;

    public ReferralLink(String uri, long timestamp, int theme) {
        this.uri = uri;
        this.timestamp = timestamp;
        this.theme = theme;
    }

    public String getUri() {
        return uri;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getTheme() {
        return theme;
    }
}
