// Stand-in for FirebaseUI Auth's BaseValidator (com.firebase.ui.auth.util.ui.fieldvalidators), the base of
// RequiredFieldValidator: the error container, the error message and isValid(CharSequence).
package com.firebase.ui.auth.util.ui.fieldvalidators;

import com.google.android.material.textfield.TextInputLayout;

public abstract class BaseValidator {

    protected TextInputLayout mErrorContainer;
    protected String mErrorMessage = "";

    public BaseValidator(TextInputLayout errorContainer) {
        mErrorContainer = errorContainer;
    }

    protected abstract boolean isValid(CharSequence charSequence);
}
