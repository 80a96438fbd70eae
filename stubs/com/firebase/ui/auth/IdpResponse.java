// Stand-in for FirebaseUI Auth's IdpResponse: the sign-in result that KickoffActivity puts in its result intent.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    static final String EXTRA_EMAIL = "com.firebase.ui.auth.extra.EMAIL";
    static final String EXTRA_ERROR = "com.firebase.ui.auth.extra.ERROR";

    private final String email;
    private final FirebaseUiException error;

    private IdpResponse(String email, FirebaseUiException error) {
        this.email = email;
        this.error = error;
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        if (resultIntent == null || !(resultIntent.hasExtra(EXTRA_EMAIL) || resultIntent.hasExtra(EXTRA_ERROR))) {
            return null;
        }
        String errorMessage = resultIntent.getStringExtra(EXTRA_ERROR);
        return new IdpResponse(resultIntent.getStringExtra(EXTRA_EMAIL),
                errorMessage == null ? null : new FirebaseUiException(0, errorMessage));
    }

    public String getEmail() {
        return email;
    }

    public FirebaseUiException getError() {
        return error;
    }
}
