package app.resources;

import com.lanrizo.theorytest.pcv.full.R;

/**
 * App themes the hazard-perception screens switch between.
 */
public final class Style {
    public static final int BaseAppTheme = R.style.BaseAppTheme;
    public static final int DarkTheme = R.style.DarkTheme;
    public static final int PinkAppTheme = R.style.PinkAppTheme;
    public static final int WhiteAppTheme = R.style.WhiteAppTheme;
    public static final int YellowAppTheme = R.style.YellowAppTheme;
}
