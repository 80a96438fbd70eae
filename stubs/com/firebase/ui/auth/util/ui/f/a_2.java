// Stand-in for FirebaseUI Auth's BaseValidator (com.firebase.ui.auth.util.ui.fieldvalidators), under the
// obfuscated name the tree's RequiredFieldValidator copy (e.java) extends: a = error container,
// b = error message, a(CharSequence) = isValid.
package com.firebase.ui.auth.util.ui.f;

import com.google.android.material.textfield.TextInputLayout;

public abstract class a_2 {

    protected TextInputLayout a;
    protected String b = "";

    public a_2(TextInputLayout errorContainer) {
        a = errorContainer;
    }

    protected abstract boolean a(CharSequence charSequence);
}
