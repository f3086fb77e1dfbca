/*
 * Feeds a list of fragments to a ViewPager, one page per fragment in list order; as a state pager
 * adapter it may destroy pages away from the current one and ask for them again through getItem.
 */
package com.zenlavo.xhome.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

public class StartPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Fragment> mFragments;

    public StartPagerAdapter (FragmentManager fm, ArrayList<Fragment> list) {
        super(fm);
        mFragments = list;
    }

    @Override
    public int getCount() {

        // A null or empty list gives zero pages instead of failing.
        if(mFragments == null || mFragments.isEmpty())
            return 0;

        return mFragments.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int pos) {
        return mFragments.get(pos);
    }
}
