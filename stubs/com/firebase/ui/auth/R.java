// Stand-in for FirebaseUI Auth's resource class R: its one string used here lives in the app's
// res/values/fui_strings.xml (as the library's own res would be merged into the app).
package com.firebase.ui.auth;

public final class R {
    public static final class string {
        public static int fui_required_field = com.lanrizo.theorytest.pcv.full.R.string.fui_required_field;
    }
}
