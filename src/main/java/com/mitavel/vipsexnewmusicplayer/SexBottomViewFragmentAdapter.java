/*
 * Pager adapter that serves pages from the list of fragments given at construction; the page count
 * and the fragment for each position come straight from that list.
 */
package com.mitavel.vipsexnewmusicplayer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class SexBottomViewFragmentAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;

    public SexBottomViewFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
