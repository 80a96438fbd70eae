package app.resources;

import com.lanrizo.theorytest.pcv.full.R;

/**
 * Theme attributes read by the hazard-perception library (colorAccent comes from AppCompat).
 */
public final class Attr {
    public static final int colorAccent = R.attr.colorAccent;
}
