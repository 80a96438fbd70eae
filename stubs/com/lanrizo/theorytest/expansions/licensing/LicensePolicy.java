// Stand-in with the shape of Google Play's licensing library (LVL) policy, in the package the app names:
// access is allowed only after the licence server has answered LICENSED.
package com.lanrizo.theorytest.expansions.licensing;

public class LicensePolicy {

    public static final int LICENSED = 0x0100;
    public static final int NOT_LICENSED = 0x0231;
    public static final int RETRY = 0x0123;

    private int lastResponse = RETRY;

    public void processServerResponse(int response) {
        lastResponse = response;
    }

    public boolean allowAccess() {
        return lastResponse == LICENSED;
    }
}
