/*
 * Runs a four-page onboarding flow in a ViewPager and ends it by starting MainActivity with a
 * tutorial flag. Each page fragment reaches back into this activity through
 * WelcomeFragment.OnboardingCallbacks to move to the next page, to finish onboarding, or to start
 * sign-in. Each page change updates the back chevron and the four indicator circles. If the
 * "navigation_drawer_learned" preference is already "true", onCreate finishes at once and no
 * tutorial is requested.
 */
package com.lanrizo.theorytest.startscreen.onboarding;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanrizo.theorytest.auxiliary.AppUtils;
import com.lanrizo.theorytest.pcv.full.R;
import com.lanrizo.theorytest.startscreen.MainActivity;

public class OnboardingActivity extends AppCompatActivity
        implements WelcomeFragment.OnboardingCallbacks {

    private ViewPager viewPager;
    private OnboardingPagerAdapter pagerAdapter;
    private ImageView chevronLeft;
    private ImageView firstCircle;
    private ImageView secondCircle;
    private ImageView thirdCircle;
    private ImageView fourthCircle;
    /**
     * Both colours are resolved once in onCreate. themeColor marks the current page's circle, and
     * circleColor marks the other three.
     */
    private int themeColor;
    private int circleColor;

    /**
     * The back chevron is hidden on page 0 because there is no earlier page to go to. INVISIBLE,
     * rather than GONE, keeps the chevron's space in the layout.
     */
    private void updateChevron(int position) {
        if (position == 0) {
            chevronLeft.setVisibility(View.INVISIBLE);
        }
        else {
            chevronLeft.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First resets every circle to circleColor, then highlights just one. Without the reset,
     * moving from page 1 to page 2 would leave both the second and third circles highlighted. A
     * position outside 0–3 leaves all four circles unhighlighted.
     */
    private void updateCircleColors(int position) {
        firstCircle.setColorFilter(circleColor);
        secondCircle.setColorFilter(circleColor);
        thirdCircle.setColorFilter(circleColor);
        fourthCircle.setColorFilter(circleColor);

        switch (position) {
            case 0:
                firstCircle.setColorFilter(themeColor);
                break;

            case 1:
                secondCircle.setColorFilter(themeColor);
                break;

            case 2:
                thirdCircle.setColorFilter(themeColor);
                break;

            case 3:
                fourthCircle.setColorFilter(themeColor);
                break;
        }

    }

    @Override
    public void goToNextPage() {
        // On the last page, index 3, this asks for index 4, which ViewPager clamps to its last
        // item, so the pager stays put.
        int nextPage = viewPager.getCurrentItem() + 1;
        viewPager.setCurrentItem(nextPage, true);
    }

    @Override
    public void openMainScreen() {
        MainActivity.startFirebaseSignIn(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 3004 is handled here. RESULT_OK also sends a verification email, and
        // the support identity is refreshed whatever the result. Any other request code goes to
        // the superclass.
        if (requestCode == 3004) {

            if (resultCode == RESULT_OK) AppUtils.sendVerificationEmail(this);

            AppUtils.refreshSupportIdentity(this);

        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        SharedPreferences prefs = getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        // Stored as a string. Boolean.valueOf yields true only for "true" in any letter case, so
        // the missing-key default "false", or any other text, keeps onboarding running.
        String isNavDrawerLearnedString = prefs
                .getString("navigation_drawer_learned", "false");
        Boolean isNavDrawerLearned = Boolean.valueOf(isNavDrawerLearnedString);
        if (isNavDrawerLearned) {
            // Skips the onboarding pages and opens the main screen without asking for the
            // tutorial.
            finishOnboarding(false);
        }

        viewPager = findViewById(R.id.onboarding_viewpager);
        pagerAdapter = new OnboardingPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        firstCircle = findViewById(R.id.first_circle);
        secondCircle = findViewById(R.id.second_circle);
        thirdCircle = findViewById(R.id.third_circle);
        fourthCircle = findViewById(R.id.fourth_circle);

        themeColor = ContextCompat.getColor(this, R.color.onboarding_theme_color);
        circleColor = ContextCompat.getColor(this, R.color.onboarding_circles_color);

        chevronLeft = findViewById(R.id.chevron_left_imageview);
        chevronLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int previousPage = viewPager.getCurrentItem() - 1;
                // Guards page 0, where the chevron is invisible but could still receive a click.
                if (previousPage >= 0) {
                    viewPager.setCurrentItem(previousPage, true);
                }
            }
        });

        ImageView closeImageView = findViewById(R.id.close_imageview);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing skips the remaining pages but still asks MainActivity for the tutorial,
                // unlike the skip button on the last page.
                finishOnboarding(true);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The chevron and circles are refreshed here only on a page change. The starting
                // page is handled by onResume.
                updateChevron(position);
                updateCircleColors(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Serves a fixed set of four pages. FragmentPagerAdapter keeps the fragments it has created in
     * the fragment manager and calls getItem only for pages it has not added yet.
     */
    private class OnboardingPagerAdapter extends FragmentPagerAdapter {

        public OnboardingPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // The page order is welcome, test date, sync, then tutorial. The circle switch and
            // getCount both assume these four indices.
            return position == 0 ?
                    new WelcomeFragment() :
                    position == 1 ?
                            new TestDateFragment() :
                            position == 2 ? new SyncDataFragment() :
                                    position == 3 ? new TutorialFragment() :
                                            null;
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // ViewPager does not fire onPageSelected for the page it starts on. This sets the chevron
        // for the first page, or for a page restored after recreation, such as page 2 after a
        // rotation.
        int currentPage = viewPager.getCurrentItem();
        updateChevron(currentPage);
    }

    @Override
    public void finishOnboarding(boolean needsTutorial) {
        // The activity finishes after starting MainActivity, so Back from the main screen does not
        // return to onboarding.
        startActivity(MainActivity.createTutorialIntent(this, needsTutorial));
        finish();
    }
}
