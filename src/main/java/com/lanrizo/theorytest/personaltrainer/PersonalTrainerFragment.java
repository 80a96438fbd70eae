/*
 * Shows the personal-trainer start screen. It has a ring gauge, the percentages of questions
 * answered once and twice, the total question count, and a prompt for the full version.
 * onCreateView reads "app_settings" to decide on analytics and the category set, builds the
 * TheoryDatabase and caches the views. onResume then refreshes every figure from that database
 * each time the screen returns, so the numbers follow progress made in PersonalTrainerActivity.
 * The hosting activity must implement both StartScreenHost and
 * PracticeStartFragment.NavigationHost, and both references are held only between onAttach and
 * onDetach.
 */
package com.lanrizo.theorytest.personaltrainer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.db.TheoryDatabase;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.practice.PracticeStartFragment;
import com.lanrizo.theorytest.startscreen.StartScreenHost;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class PersonalTrainerFragment extends Fragment {

    /**
     * Created in onCreateView and read in onResume, so onResume relies on onCreateView having run
     * first.
     */
    private TheoryDatabase statistics;

    private TextView answeredOnceText;
    private TextView answeredTwiceText;
    private TextView questionCountText;
    private ViewGroup insetLayout;
    private FrameLayout fullVersionFrame;
    private TextView fullVersionText;
    private ProgressBar ringProgressBar;

    /**
     * analytics is assigned only when this flag is true, so every use of analytics must stay
     * behind the same check.
     */
    private boolean analyticsEnabled;
    private FirebaseAnalytics analytics;

    private StartScreenHost navigationHost;
    private PracticeStartFragment.NavigationHost practiceListener;

    public static PersonalTrainerFragment newInstance() {
        return new PersonalTrainerFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The casts throw ClassCastException if the activity does not implement both host
        // interfaces.
        if (context instanceof Activity) {
            navigationHost = (StartScreenHost) context;

            practiceListener = (PracticeStartFragment.NavigationHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so that onPrepareOptionsMenu is called to adjust the host's menu items for this
        // screen.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final SharedPreferences prefs = getActivity().getSharedPreferences("app_settings",
                Context.MODE_PRIVATE);

        // Analytics defaults to on when the preference has never been written.
        analyticsEnabled = prefs.getBoolean("analytics_enabled_current_value", true);
        if (analyticsEnabled) {
            analytics = FirebaseAnalytics.getInstance(getActivity());
        }

        // Defaults to true, and the flag is passed to TheoryDatabase with the activity.
        final boolean primaryCategoriesChosen = prefs.getBoolean("are_primary_categories_chosen",
                true);
        statistics = new TheoryDatabase(getActivity(), primaryCategoriesChosen);

        View rootView = inflater.inflate(R.layout.fragment_start_personal_trainer, container, false);
        insetLayout = rootView.findViewById(R.id.personal_trainer_inset);
        ringProgressBar = insetLayout.findViewById(R.id.ring_progressbar);
        answeredOnceText = insetLayout.findViewById(R.id.answered_once_textview);
        answeredTwiceText = insetLayout.findViewById(R.id.answered_twice_textview);
        questionCountText = insetLayout.findViewById(R.id.number_of_questions_textview);

        TextView introductionText = rootView.findViewById(R.id.personal_trainer_introduction_textview);
        // Lets the introduction text scroll inside its fixed view height.
        introductionText.setMovementMethod(new ScrollingMovementMethod());

        TextView startText = rootView.findViewById(R.id.start_textview);
        startText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = PersonalTrainerActivity.createIntent(getActivity());
                startActivity(intent);
            }
        });

        fullVersionFrame = rootView.findViewById(R.id.full_version_framelayout);
        fullVersionText = rootView.findViewById(R.id.full_version_textview);
        fullVersionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on practiceListener having been set in onAttach.
                practiceListener.onLockedTopicClicked();
            }
        });


        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigationHost = null;
        practiceListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The learning-curve item opens LearningCurveActivity, and the call still falls through to
        // super for every item.
        if (item.getItemId() == R.id.learning_curve_menu_item) {
            Intent intent = new Intent(getActivity(), LearningCurveActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides the items other screens use and shows only the learning-curve item, and the
        // restore-purchase button is hidden each time this menu is prepared.
        menu.findItem(R.id.info_item).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.learning_curve_menu_item).setVisible(true);
        menu.findItem(R.id.case_studies_info_item).setVisible(false);
        navigationHost.setRestorePurchaseButtonVisible(false);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ring has two layers: secondary progress is the once-answered share and primary
        // progress is the twice-answered share. Both are truncated to int, so 42.7 becomes 42 on
        // the ring while the label reads "42.7%".
        float percentAnsweredOnce = statistics.getPercentWithAttempts(1);
        // Locale.US fixes the decimal point, so the label never uses a comma separator.
        String answeredOnceString =
                String.format(Locale.US, "%.1f", percentAnsweredOnce) + "%";
        answeredOnceText.setText(answeredOnceString);
        ringProgressBar.setSecondaryProgress((int) percentAnsweredOnce);

        float percentAnsweredTwice = statistics.getPercentWithAttempts(2);
        String answeredTwiceString =
                String.format(Locale.US, "%.1f", percentAnsweredTwice) + "%";
        answeredTwiceText.setText(answeredTwiceString);
        ringProgressBar.setProgress((int) percentAnsweredTwice);

        // Both arguments are null, and the result is shown as the total number of questions.
        int numberOfQuestions =
                statistics.countQuestionsMatching(null, null);
        // Html.fromHtml turns the br and b tags into line breaks and a bold count; for example,
        // 700 is shown as three lines with 700 in bold.
        String questionsString =
                "in total <br><b>" + numberOfQuestions + "</b><br> questions";
        questionCountText.setText(Html.fromHtml(questionsString));

        // The full-version frame is hidden only when AppUtils reports the category fully loaded,
        // and it is rechecked on every resume.
        if(AppUtils.isCategoryFullyLoaded(statistics)) {
            fullVersionFrame.setVisibility(View.GONE);
        } else {
            fullVersionFrame.setVisibility(View.VISIBLE);
        }

        navigationHost.setUpToolbar("Personal trainer", false);

        // Screen tracking is skipped when analytics was off at view creation, since analytics is
        // then null.
        if (analyticsEnabled) {
            analytics.setCurrentScreen(getActivity(), "Personal Trainer Start",
                    PersonalTrainerFragment.class.getSimpleName());
        }
        // This log line is written whether or not analytics is enabled.
        AppUtils.logToFile(getActivity(), "Personal Trainer Start");
    }
}
