package com.firebase.ui.auth.util.ui.f;

import com.firebase.ui.auth.R;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Validates that a field is not empty.
 */
public class e extends a_2 {
    /**
     * Error text shown when the field is empty is the shared required-field string, read once at
     * construction.
     */
    public e(final TextInputLayout textInputLayout) {
        super(textInputLayout);
        b = a.getResources().getString(R.string.fui_required_field);
    }

    @Override
    protected boolean a(final CharSequence field) {
        // A null value counts as empty, so null and "" both fail validation.
        return field != null && field.length() > 0;
    }
}
