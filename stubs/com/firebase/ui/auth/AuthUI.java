// Stand-in for FirebaseUI Auth's AuthUI (com.firebaseui:firebase-ui-auth): the sign-in intent opens the
// stand-in KickoffActivity (action below, declared in the app's manifest); signOut signs the user out.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class AuthUI {

    /** Action of the stand-in sign-in activity's intent filter. */
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.action.SIGN_IN";

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public static final class IdpConfig {

        final String providerId;
        final List<String> permissions;

        IdpConfig(String providerId, List<String> permissions) {
            this.providerId = providerId;
            this.permissions = permissions;
        }

        public static final class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password", new ArrayList<String>());
            }
        }

        public static final class FacebookBuilder {
            private List<String> permissions = new ArrayList<>();

            public FacebookBuilder setPermissions(List<String> permissions) {
                this.permissions = permissions;
                return this;
            }

            public IdpConfig build() {
                return new IdpConfig("facebook.com", permissions);
            }
        }
    }

    public final class SignInIntentBuilder {

        private final ArrayList<String> providers = new ArrayList<>();
        private String privacyPolicyUrl;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            providers.clear();
            for (IdpConfig config : idpConfigs) {
                providers.add(config.providerId);
            }
            return this;
        }

        public SignInIntentBuilder setPrivacyPolicyUrl(String privacyPolicyUrl) {
            this.privacyPolicyUrl = privacyPolicyUrl;
            return this;
        }

        public Intent build() {
            return new Intent(ACTION_SIGN_IN)
                    .putStringArrayListExtra("providers", providers)
                    .putExtra("privacy_policy_url", privacyPolicyUrl);
        }
    }
}
