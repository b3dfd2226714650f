/*
 * Serves a caller-owned list of fragments to a ViewPager, reporting 0 pages when the list is null.
 */
package com.ixneren.reader.index.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.List;

public class CustomFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private List<? extends Fragment> fragments;

    public CustomFragmentPagerAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as gone on notifyDataSetChanged, so the pager destroys
        // and re-creates all fragments and picks up changes to the list.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return (Fragment) super.instantiateItem(container, position);
    }
}
