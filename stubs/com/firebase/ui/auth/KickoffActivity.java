// Stand-in for FirebaseUI Auth's sign-in screen (KickoffActivity): signs the stand-in account in with
// Firebase Auth at once and returns RESULT_OK with its IdpResponse. Declared in the app's manifest with an
// intent filter for AuthUI.ACTION_SIGN_IN (category DEFAULT).
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;

public class KickoffActivity extends Activity {

    static final String STAND_IN_EMAIL = "user@example.com";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseAuth.getInstance().signInWithEmailAndPassword(STAND_IN_EMAIL, "");
        setResult(RESULT_OK, new Intent().putExtra(IdpResponse.EXTRA_EMAIL, STAND_IN_EMAIL));
        finish();
    }
}
