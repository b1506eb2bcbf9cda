/*
 * Maps pager positions straight to indexes in the list it was given. The page count is the list's
 * size.
 */
package com.brirovio.apps.foodz.pagers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages over a fixed list of fragments, kept alive by the FragmentPagerAdapter.
 */
public class NewHomePagerAdapter extends FragmentPagerAdapter {

    /**
     * The caller's list is kept as the same object, not copied.
     */
    private List<Fragment> fragments;

    public NewHomePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the manager holds no fragment yet for that
        // position.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
