// Stand-in with the shape of Google Play's licensing library (LVL) checker, in the package the app names.
// It asks a licence-server stand-in that always refuses, so the callback gets dontAllow(NOT_LICENSED).
package com.lanrizo.theorytest.expansions.licensing;

import android.content.Context;

public class LicenseChecker {

    private final Context context;
    private final LicensePolicy policy;

    public LicenseChecker(Context context, LicensePolicy policy, String encodedPublicKey) {
        this.context = context;
        this.policy = policy;
    }

    public void checkAccess(LicenseCallback callback) {
        int response = askLicenseServer(context.getPackageName());
        policy.processServerResponse(response);
        if (policy.allowAccess()) {
            callback.allow(response);
        } else {
            callback.dontAllow(response);
        }
    }

    /** The licence-server stand-in: no licence is ever on record. */
    private static int askLicenseServer(String packageName) {
        return LicensePolicy.NOT_LICENSED;
    }
}
