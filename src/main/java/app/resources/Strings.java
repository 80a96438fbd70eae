package app.resources;

import com.lanrizo.theorytest.pcv.full.R;

/**
 * Strings of the hazard-perception library.
 */
public final class Strings {
    public static final int are_you_sure_you_want_to_exit = R.string.are_you_sure_you_want_to_exit;
    public static final int prompt_to_rate_message = R.string.prompt_to_rate_message;
    public static final int prompt_to_rate_title = R.string.prompt_to_rate_title;
    public static final int recommend_introduction = R.string.recommend_introduction;
}
