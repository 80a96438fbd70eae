/*
 * Bottom sheet presenting five unlock offers in a ViewPager, with five circle images as its page
 * indicator. newInstance stores both prices in the dialog's arguments, and the inner adapter reads
 * them back to build the two paid pages, while the social pages take no arguments. A page listener
 * recolours the circles whenever a new page is selected.
 */
package com.lanrizo.theorytest.startscreen.f;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanrizo.theorytest.pcv.full.R;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class UnlockSheetDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    public static UnlockSheetDialog newInstance(String fullTheoryPrice, String fullWithHptPrice) {
        Bundle args = new Bundle();
        args.putString("full_theory_price", fullTheoryPrice);
        args.putString("combined_price", fullWithHptPrice);

        final UnlockSheetDialog fragment = new UnlockSheetDialog();
        fragment.setArguments(args);

        return fragment;
    }

    private ImageView firstCircle;
    private ImageView secondCircle;
    private ImageView thirdCircle;
    private ImageView fourthCircle;
    private ImageView fifthCircle;
    private int inactiveColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here in onCreate, before the dialog is created, for its theme to
        // apply.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.UnlockFullBottomSheetDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_unlock_container, container, false);

        final ViewPager viewPager = view.findViewById(R.id.unlock_app_viewpager);
        // The child fragment manager keeps the pages owned by this dialog, so they are removed
        // along with it.
        viewPager.setAdapter(new UnlockPagerAdapter(getChildFragmentManager()));

        firstCircle = view.findViewById(R.id.first_circle);
        secondCircle = view.findViewById(R.id.second_circle);
        thirdCircle = view.findViewById(R.id.third_circle);
        fourthCircle = view.findViewById(R.id.fourth_circle);
        fifthCircle = view.findViewById(R.id.fifth_circle);
        // Grey used for every circle except the one for the current page.
        inactiveColor = Color.parseColor("#BBBBC1");

        // Show the paging indicator
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            // Only selection changes update the indicator; the listener is added after the
            // adapter, and the code sets no circle colours before the first page change, so the
            // opening look comes from the layout.
            @Override
            public void onPageSelected(int position) {
                updateCircles(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}

        });

        return view;
    }

    /**
     * Resets all five circles to the grey inactive colour, then blackens the one for the position;
     * selecting page 2 leaves only the third circle black. A position outside 0 to 4 leaves every
     * circle grey.
     */
    private void updateCircles(int position) {
        firstCircle.setColorFilter(inactiveColor);
        secondCircle.setColorFilter(inactiveColor);
        thirdCircle.setColorFilter(inactiveColor);
        fourthCircle.setColorFilter(inactiveColor);
        fifthCircle.setColorFilter(inactiveColor);

        switch (position) {
            case 0:
                firstCircle.setColorFilter(Color.BLACK);
                break;
            case 1:
                secondCircle.setColorFilter(Color.BLACK);
                break;
            case 2:
                thirdCircle.setColorFilter(Color.BLACK);
                break;
            case 3:
                fourthCircle.setColorFilter(Color.BLACK);
                break;
            case 4:
                fifthCircle.setColorFilter(Color.BLACK);
                break;
        }
    }

    @Override
    public void onClick(View v) {}

    /**
     * Page order here must match the circle order and the count in getCount(): the two paid offers, then
     * the Facebook like, the Facebook share and the Twitter share.
     */
    private class UnlockPagerAdapter extends FragmentPagerAdapter {
        public UnlockPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // getArguments here is the dialog's, holding both prices; each paid page copies its
            // own price into its own arguments.
            switch (position) {
                case 0:
                    return UnlockFullHptFragment.newInstance(getArguments().getString("combined_price"));
                case 1:
                    return UnlockFullNoHptFragment.newInstance(getArguments().getString("full_theory_price"));
                case 2:
                    return new LikeFacebookFragment();
                case 3:
                    return new ShareFacebookFragment();
                case 4:
                    return new ShareTwitterFragment();
                // Unreachable while getCount returns 5, as the pager asks only for positions 0 to
                // 4.
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 5;
        }
    }
}
