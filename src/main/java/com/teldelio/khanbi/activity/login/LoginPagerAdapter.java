/*
 * Serves the fragments of the list it is given, page by position, with the list's size as the page
 * count.
 */
package com.teldelio.khanbi.activity.login;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.teldelio.khanbi.base.BaseFragment;

import java.util.List;

/**
 * The login screen's pages, one per fragment of the list, in its order.
 */
public class LoginPagerAdapter extends FragmentPagerAdapter {

    private List<BaseFragment> mFragments;

    public LoginPagerAdapter(Context context, FragmentManager fm, List<BaseFragment> fragments) {
        super(fm);
        // The caller's list itself is kept, not copied, so later changes to it are what the pager
        // reads.
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only for a page it holds no fragment for yet.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
