/*
 * Supplies the three pages of a ViewPager: files and folders, teams and shared items. getItem
 * builds a new fragment only when the FragmentManager holds none for that page. instantiateItem
 * goes through the superclass, which may return a fragment restored from earlier. It records
 * whatever comes back, by type, in mFragments, so callers can reach the fragments on screen
 * through getFragment. Page titles are just the position numbers.
 */
package com.teldelio.khanbi.reside_menu;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.teldelio.khanbi.base.BaseRokhFragment;
import com.teldelio.khanbi.files_folders.FilesAndFoldersFragment;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.shared.SharedFragment;
import com.teldelio.khanbi.teams.TeamsFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = MainPagerAdapter.class.getSimpleName();
    private BaseRokhFragment[] mFragments;
    private Context mContext;

    public MainPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
        // One slot per page, with each slot fixed to one fragment type.
        mFragments = new BaseRokhFragment[3];
    }


    @Override
    public Fragment getItem(int position) {
        Logger.d(TAG, "getItem(position): " + position);

        BaseRokhFragment fragment = null;

        // Positions outside 0 to 2 fall through and return null; getCount keeps the pager within
        // that range.
        switch (position) {
            case 0:
                fragment = FilesAndFoldersFragment.newInstance();
                break;
            case 1:
                fragment = TeamsFragment.newInstance();
                break;
            case 2:
                fragment = SharedFragment.newInstance();
                break;
        }

        return fragment;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass reuses a fragment already attached under this position's tag, for example
        // after rotation, without calling getItem. Capturing the result here, rather than in
        // getItem, keeps references to the fragments actually shown.
        BaseRokhFragment fragment = (BaseRokhFragment) super.instantiateItem(container, position);

        // The slot is picked by fragment type rather than by position, using the same order as
        // getItem.
        if (fragment instanceof FilesAndFoldersFragment)
            mFragments[0] = fragment;
        else if (fragment instanceof TeamsFragment)
            mFragments[1] = fragment;
        else if (fragment instanceof SharedFragment)
            mFragments[2] = fragment;

        Logger.d(TAG, "Created fragment for: " + position + " mFragments.length: " + mFragments.length);
        return fragment;
    }


    @Override
    public int getCount() {
        return 3;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are plain digits: position 2 gives "2".
        return String.valueOf(position);
    }


    /**
     * Returns null until the pager has instantiated that page. An index outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public BaseRokhFragment getFragment(int position) {
        return mFragments[position];
    }
}
