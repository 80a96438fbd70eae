// Stand-in with the shape of Google Play's licensing library (LVL) callback, in the package the app names.
package com.lanrizo.theorytest.expansions.licensing;

public interface LicenseCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
