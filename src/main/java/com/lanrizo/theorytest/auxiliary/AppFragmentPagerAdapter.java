package com.lanrizo.theorytest.auxiliary;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pager adapter of the question screens: pages are fragments whose state is kept while they are
 * destroyed, as many questions can be paged through.
 */
public abstract class AppFragmentPagerAdapter extends FragmentStatePagerAdapter {

    public AppFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
