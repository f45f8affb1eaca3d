/*
 * Hosts the login flow as two pages in a CustomViewPager: server configuration at index 0 and
 * credentials at index 1. The launching intent's KEY_SCREEN_TO_DISPLAY extra picks the opening
 * page. The two fragments then call back through their listener interfaces to move between pages.
 */
package com.teldelio.khanbi.activity.login;

import android.os.Bundle;

import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.BaseActivity;
import com.teldelio.khanbi.base.BaseFragment;
import com.teldelio.khanbi.views.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public class LoginActivity extends BaseActivity implements ServerConfigurationFragment.ServerConfigurationUIListener, LoginFragment.ServerChangeRequestListener {
    public static final String KEY_SCREEN_TO_DISPLAY = "KEY_SCREEN_TO_DISPLAY";
    public static final int SERVER_CONFIGURATION = 0;
    public static final int LOGIN_SCREEN = 1;
    private static final String TAG = LoginActivity.class.getSimpleName();
    private CustomViewPager mViewPager;
    private LoginPagerAdapter mLoginPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mViewPager = (CustomViewPager) findViewById(R.id.view_pager);
        mViewPager.setPagingEnabled(false);
        // The list order must match SERVER_CONFIGURATION and LOGIN_SCREEN, because those constants
        // are used as page indices.
        List<BaseFragment> fragments = new ArrayList<>();
        fragments.add(new ServerConfigurationFragment());
        fragments.add(new LoginFragment());
        mLoginPagerAdapter = new LoginPagerAdapter(this, getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(mLoginPagerAdapter);
        // With no extra, index 0 opens the server configuration page.
        mViewPager.setCurrentItem(getIntent().getIntExtra(KEY_SCREEN_TO_DISPLAY, 0));

    }

    @Override
    public void onSaveServerName() {
        // Each callback moves only from the page it expects, so a repeated or late call leaves the
        // current page alone.
        if (mViewPager.getCurrentItem() == SERVER_CONFIGURATION) {
            mViewPager.setCurrentItem(LOGIN_SCREEN);
        }
    }

    @Override
    public void onClearServerName() {

    }

    @Override
    public void onServerChangeRequested() {
        if (mViewPager.getCurrentItem() == LOGIN_SCREEN) {
            mViewPager.setCurrentItem(SERVER_CONFIGURATION);
        }

    }
}
