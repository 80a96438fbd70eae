/*
 * Passes a text input only when it holds at least one character, and puts the required-field error
 * text from resources into the inherited mErrorMessage field when the validator is built.
 */
package com.firebase.ui.auth.util.ui.fieldvalidators;

import com.firebase.ui.auth.R;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Validates that a field is not empty.
 */
public class RequiredFieldValidator extends BaseValidator {
    public RequiredFieldValidator(final TextInputLayout textInputLayout) {
        super(textInputLayout);
        mErrorMessage = mErrorContainer.getResources().getString(R.string.fui_required_field);
    }

    @Override
    protected boolean isValid(final CharSequence field) {
        // Null and empty text fail; a lone space passes, because nothing is trimmed.
        return field != null && field.length() > 0;
    }
}
