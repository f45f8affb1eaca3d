/*
 * Runs the main screen: a three-page pager under a tab bar (folders at 0, teams at 1, shared at
 * 2), a folder-path strip, and a reside menu that slides in from the left or right. onCreate
 * builds the views in initUI, then the menu in setUpMenu, then fills in the user's name and
 * picture. Several helpers test resideMenu for null to choose between the menu's own views and
 * fallback views in the layout. Button clicks and page changes reach the fragment on screen
 * through the pager adapter. Results from the camera, scanner and file picker become File lists,
 * which go to an UploadDialog aimed at that fragment's current directory.
 */
package com.teldelio.khanbi.reside_menu;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.cameratesting.MainActivity;
import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.teldelio.khanbi.R;
import com.teldelio.khanbi.base.BaseActivity;
import com.teldelio.khanbi.base.BaseRokhFragment;
import com.teldelio.khanbi.base.dialog.BaseDialog;
import com.teldelio.khanbi.custom_reside_menu.ResideMenu;
import com.teldelio.khanbi.custom_reside_menu.ResideMenuItem;
import com.teldelio.khanbi.custom_reside_menu.ResideSubMenuItem;
import com.teldelio.khanbi.dialogs.ChangePasswordDialog;
import com.teldelio.khanbi.dialogs.LogoutDialog;
import com.teldelio.khanbi.dialogs.ProfileImageDialog;
import com.teldelio.khanbi.entities.User;
import com.teldelio.khanbi.files_folders.FilesAndFoldersFragment;
import com.teldelio.khanbi.folder_navigation.FolderNavItem;
import com.teldelio.khanbi.folder_navigation.NavFoldersListDialog;
import com.teldelio.khanbi.interfaces.ResponseObject;
import com.teldelio.khanbi.logging.Logger;
import com.teldelio.khanbi.settings.AppSettings;
import com.teldelio.khanbi.teams.TeamsFragment;
import com.teldelio.khanbi.upload.UploadDialog;
import com.teldelio.khanbi.utils.ExceptionUtils;
import com.teldelio.khanbi.utils.IntentUtils;
import com.teldelio.khanbi.utils.Utils;
import com.teldelio.khanbi.views.CustomViewPager;

import droidninja.filepicker.FilePickerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for its own buttons and as the pager's page listener. It also
 * receives directory changes from the folders fragment and a new picture from the profile image
 * dialog.
 */
public class ResideMenuActivity extends BaseActivity
        implements View.OnClickListener,
        ViewPager.OnPageChangeListener,
        FilesAndFoldersFragment.CurrentDirChangeListener,
        ProfileImageDialog.ProfileImageDialogListener {

    private static final String TAG = ResideMenuActivity.class.getSimpleName();
    /**
     * Holds the page fragments; handlers here reach the fragment on screen with
     * getFragment(mViewPager.getCurrentItem()) and cast it to the type that page is expected to
     * hold.
     */
    protected MainPagerAdapter mMainPagerAdapter;
    protected CustomViewPager mViewPager;
    protected LinearLayout mFolderNav;
    /**
     * Wraps the folder path strip; updateNavItems scrolls it to its right end so the last path
     * item shows, and setUpMenu registers it with the menu through addIgnoredView.
     */
    protected HorizontalScrollView mNavScroller;
    /**
     * Request code for the system camera; onActivityResult matches on it to read the captured
     * bitmap from the result extras.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * Holds one FolderNavItem per path level, first to last; the briefcase button copies its
     * children, in order, into the folder list dialog.
     */
    protected LinearLayout mFolderNavContainer;
    /**
     * Panel with the create-folder, upload and scan buttons; the add button toggles it, and the
     * tab, menu and panel actions hide it.
     */
    protected LinearLayout mFolderCreateOptionsContainer;
    /**
     * Name field for a new team; its watcher swaps the add button icon between the active and
     * inactive drawables as the text becomes non-empty or empty.
     */
    protected TextInputEditText mNewTeamNameInput;
    protected ImageButton mNewTeamButton;
    protected LinearLayout mNewTeamButtonLayout;

    /**
     * Sent with the permission request; onRequestPermissionsResult acts only on this code.
     */
    protected static final int REQUEST_PERM_CAMERA = 333;
    /**
     * Request code for the scanner activity; its result carries the file path in the
     * SCANNED_FILE_PATH extra.
     */
    protected static final int REQUEST_SCAN_IMAGE = 444;

    /**
     * Remember which action asked for permissions, so onRequestPermissionsResult can resume it.
     * Each request sets one flag true and the other false, so after any request at most one is
     * set; camera wins if both were somehow set.
     */
    protected boolean mCameraRequestPending;
    protected boolean mScanRequestPending;

    /**
     * Must run after initUI: it registers mViewPager and mNavScroller with the menu, and both are
     * null until initUI assigns them.
     */
    protected void setUpMenu() {

        // attach to current activity;
        resideMenu = new ResideMenu(this);
        resideMenu.attachToActivity(this);
        // The listener's open and close callbacks are empty, so menu state changes trigger nothing
        // here.
        resideMenu.setMenuListener(menuListener);
        resideMenu.setScaleValue(0.5f);

        // create menu items;
        createMenuItems();

        // The second argument selects the side the item goes in; openMenu takes the same
        // directions.
        resideMenu.addMenuItem(itemHome, ResideMenu.DIRECTION_LEFT);

        // The right side gets profile, language, settings and logout, added in this order.
        resideMenu.addMenuItem(itemProfile, ResideMenu.DIRECTION_RIGHT);
        resideMenu.addMenuItem(itemLanguage, ResideMenu.DIRECTION_RIGHT);
        resideMenu.addMenuItem(itemSettings, ResideMenu.DIRECTION_RIGHT);
        resideMenu.addMenuItem(itemLogout, ResideMenu.DIRECTION_RIGHT);

        // Because setUpMenu runs after initUI, these two listeners replace the ones initUI set on
        // menuBtn and userImage, so a tap opens the menu on a fixed side.
        findViewById(R.id.menuBtn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
                    }
                });
        findViewById(R.id.userImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resideMenu.openMenu(ResideMenu.DIRECTION_RIGHT);
            }
        });

        // Both close buttons go to menuClickListener, whose last branch matches them by view id
        // and closes the menu.
        resideMenu.getRightMenuView().findViewById(R.id.right_close_button).setOnClickListener(menuClickListener);
        resideMenu.getLeftMenuView().findViewById(R.id.left_close_button).setOnClickListener(menuClickListener);

        resideMenu.addIgnoredView(mViewPager);
        resideMenu.addIgnoredView(mNavScroller);
    }

    /**
     * Menu items are kept as fields because menuClickListener tells them apart by reference, not
     * by id.
     */
    protected ResideMenuItem itemHome;
    protected ResideMenuItem itemProfile;

    protected ResideMenuItem itemSettings;
    protected ResideMenuItem itemLanguage;

    /**
     * Sub-items of itemSettings; clicks close the menu and open a dialog.
     */
    protected ResideSubMenuItem itemChangePassword;
    protected ResideSubMenuItem itemChangeImage;

    /**
     * Sub-items of itemLanguage; clicks open the restart dialog for that language.
     */
    protected ResideSubMenuItem menuItemEnglish;
    protected ResideSubMenuItem menuItemTurkish;

    protected ResideMenuItem itemLogout;

    /**
     * Null until setUpMenu runs; updateUserName, loadProfilePic, loadDefaultProfileImage and
     * onProfileImageUpdated test it and fall back to the user_name and user_image views when it is
     * null.
     */
    protected ResideMenu resideMenu;

    /**
     * Tab buttons for pages 0, 1 and 2; updateButtons swaps their icons, and each tap goes to
     * onClick.
     */
    protected ImageButton mFoldersButton;
    protected ImageButton mTeamsButton;
    protected ImageButton mSharedButton;

    /**
     * Underlines for the three tabs; updateButtons shows the one for the current page and makes
     * the other two INVISIBLE, so the row keeps its layout.
     */
    protected View mFolderIndicator;
    protected View mTeamIndicator;
    protected View mSharedIndicator;

    /**
     * The activity itself, set first in onCreate; used for dialogs and toasts.
     */
    protected Context mContext;

    /**
     * Filter, add and search buttons in the top bar; onPageSelected shows or hides each one for
     * the page selected.
     */
    protected ImageButton mFilterButton;

    protected ImageButton mCreateButton;

    protected ImageButton mSearchButton;

    @Override
    protected int getLayoutResId() {
        return R.layout.content_frame;
    }

    /**
     * Order matters: initUI creates the pager and nav scroller the menu needs, setUpMenu creates
     * resideMenu, and only then can updateUserName and loadProfilePic push data into the menu
     * instead of the fallback views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        this.initUI();
        this.setUpMenu();
        updateUserName();
        loadProfilePic();
        Logger.d(TAG, "CurrentItem: " + mViewPager.getCurrentItem());
    }

    /**
     * Each sub-item is attached to its parent with addSubMenuItem. All nine items and sub-items
     * share menuClickListener, which tells them apart by identity.
     */
    protected void createMenuItems() {
        itemHome = new ResideMenuItem(this, R.drawable.file_manager, getString(R.string.file_management_title), ResideMenu.DIRECTION_LEFT);
        itemProfile = new ResideMenuItem(this, R.drawable.profile_inactive, getString(R.string.right_menu_profile), ResideMenu.DIRECTION_RIGHT);
        itemLanguage = new ResideMenuItem(this, R.drawable.lang_inactive, getString(R.string.right_menu_language), ResideMenu.DIRECTION_RIGHT);
        menuItemEnglish = new ResideSubMenuItem(this, R.drawable.flag_english, R.drawable.flag_english_inactive, "English", ResideMenu.DIRECTION_RIGHT);
        menuItemEnglish.setOnClickListener(menuClickListener);
        itemLanguage.addSubMenuItem(menuItemEnglish);
        menuItemTurkish = new ResideSubMenuItem(this, R.drawable.flag_turkish, R.drawable.flag_turkish_inactive, "T\u00fcrk\u00e7e", ResideMenu.DIRECTION_RIGHT);
        menuItemTurkish.setOnClickListener(menuClickListener);
        itemLanguage.addSubMenuItem(menuItemTurkish);
        itemSettings = new ResideMenuItem(this, R.drawable.settings_inactive, getString(R.string.right_menu_settings), ResideMenu.DIRECTION_RIGHT);
        itemChangePassword = new ResideSubMenuItem(this, R.drawable.password_inactive, R.drawable.password_inactive, getString(R.string.right_sub_menu_change_password), ResideMenu.DIRECTION_RIGHT);
        itemSettings.addSubMenuItem(itemChangePassword);
        itemChangeImage = new ResideSubMenuItem(this, R.drawable.profile_inactive, R.drawable.profile_inactive, getString(R.string.right_sub_menu_change_image), ResideMenu.DIRECTION_RIGHT);
        itemSettings.addSubMenuItem(itemChangeImage);
        itemLogout = new ResideMenuItem(this, R.drawable.logout_icon, getString(R.string.right_menu_logout), ResideMenu.DIRECTION_RIGHT);

        itemHome.setOnClickListener(menuClickListener);
        itemProfile.setOnClickListener(menuClickListener);
        itemLanguage.setOnClickListener(menuClickListener);
        itemSettings.setOnClickListener(menuClickListener);
        itemChangePassword.setOnClickListener(menuClickListener);
        itemChangeImage.setOnClickListener(menuClickListener);
        itemLogout.setOnClickListener(menuClickListener);
    }

    protected void initUI() {

        mViewPager = (CustomViewPager) findViewById(R.id.view_pager);
        mViewPager.setPagingEnabled(false);

        mFolderNav = (LinearLayout) findViewById(R.id.dialog_list_view_item);
        mFolderNavUpButton = (ImageView) findViewById(R.id.navigation_briefcase_btn);

        mNavScroller = (HorizontalScrollView) findViewById(R.id.nav_scroller);
        mFolderNavContainer = (LinearLayout) findViewById(R.id.folder_nav_container);

        // Seeds the path strip with a single My folder item that routes to mNavClickListener;
        // onPageSelected and onCurrentDirectoryChanged replace the strip's contents later.
        FolderNavItem myFolder = new FolderNavItem(this, getString(R.string.my_folder_label), "");
        myFolder.setTextColor(R.color.app_main_color);
        myFolder.setOnClickListener(mNavClickListener);
        mFolderNavContainer.addView(myFolder);

        mFolderIndicator = findViewById(R.id.folderBtn_border);
        mTeamIndicator = findViewById(R.id.teamBtn_border);
        mSharedIndicator = findViewById(R.id.sharedBtn_border);


        mFoldersButton = (ImageButton) findViewById(R.id.folderBtn);
        mTeamsButton = (ImageButton) findViewById(R.id.teamBtn);
        mSharedButton = (ImageButton) findViewById(R.id.sharedBtn);

        mFoldersButton.setOnClickListener(this);
        mTeamsButton.setOnClickListener(this);
        mSharedButton.setOnClickListener(this);

        mFolderCreateOptionsContainer = (LinearLayout) findViewById(R.id.folder_view_add_btn_layout);
        mNewTeamButtonLayout = (LinearLayout) findViewById(R.id.team_view_add_btn_layout);

        // A limit of 3 keeps up to three pages on each side of the current one attached, which
        // covers pages 0 to 2, so getFragment can reach a page that is not on screen.
        mMainPagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager());
        mViewPager.setAdapter(mMainPagerAdapter);
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.addOnPageChangeListener(this);

        // Sets the tab icons for the starting page, because the pager's page-selected callback
        // does not fire for the page it starts on.
        updateButtons(mViewPager.getCurrentItem());

        findViewById(R.id.menuBtn).setOnClickListener(this);
        findViewById(R.id.userImage).setOnClickListener(this);
        findViewById(R.id.createFolderBtn).setOnClickListener(this);
        findViewById(R.id.uploadBtn).setOnClickListener(this);
        findViewById(R.id.scanBtn).setOnClickListener(this);
        findViewById(R.id.navigation_briefcase_btn).setOnClickListener(this);

        // The top-bar buttons are stored in fields because onPageSelected, displaySearchIcon and
        // hideSearchIcon change their visibility later.
        mFilterButton = (ImageButton) findViewById(R.id.filterBtn);
        mCreateButton = (ImageButton) findViewById(R.id.addBtn);
        mSearchButton = (ImageButton) findViewById(R.id.searchBtn);

        mCreateButton.setOnClickListener(this);
        mFilterButton.setOnClickListener(this);
        mSearchButton.setOnClickListener(this);

        mNewTeamNameInput = (TextInputEditText) findViewById(R.id.dialog_team_name_input);
        // mNewTeamButton is assigned further down; the watcher reads it only when the text
        // changes, which happens after initUI returns.
        mNewTeamNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An empty name shows the inactive icon; for example, typing "a" switches to the
                // active icon, and deleting it switches back.
                if (editable.toString().isEmpty()) {
                    mNewTeamButton.setImageResource(R.drawable.new_team_inactive);
                } else {
                    mNewTeamButton.setImageResource(R.drawable.new_team_active);
                }
            }
        });

        mNewTeamButton = (ImageButton) findViewById(R.id.dialog_team_add_button);
        mNewTeamButton.setOnClickListener(this);

    }

    /**
     * Reads the stored Base64 picture through Utils and decodes it; a missing string or a failed
     * decode falls back to the default icon.
     */
    private void loadProfilePic() {
        String profileImage = Utils.getProfileIconBytes(this);
        if (profileImage != null) {
            Bitmap lProfileBitmap = Utils.convertBase64ToBitmap(profileImage);
            if (lProfileBitmap != null) {
                // With the menu, the picture goes to both the top-bar userImage and the menu
                // header; without it, userImage is hidden and the layout's user_image view, if
                // present, shows the picture.
                if (resideMenu != null) {
                    ((ImageView) findViewById(R.id.userImage)).setImageBitmap(lProfileBitmap);
                    resideMenu.updateProfileImage(lProfileBitmap);
                } else {
                    findViewById(R.id.userImage).setVisibility(View.GONE);
                    ImageView rightProfileImage = ((ImageView) findViewById(R.id.user_image));
                    if (rightProfileImage != null) {
                        rightProfileImage.setImageBitmap(lProfileBitmap);
                    }
                }
            } else {
                loadDefaultProfileImage();
            }
        } else {
            loadDefaultProfileImage();
        }
    }

    /**
     * Mirrors loadProfilePic's two branches, using the bundled profile_icon drawable in place of
     * the decoded picture.
     */
    private void loadDefaultProfileImage() {
        if (resideMenu != null) {
            ((ImageView) findViewById(R.id.userImage)).setImageResource(R.drawable.profile_icon);
        } else {
            findViewById(R.id.userImage).setVisibility(View.GONE);
            ImageView rightProfileImage = ((ImageView) findViewById(R.id.user_image));
            if (rightProfileImage != null) {
                rightProfileImage.setImageResource(R.drawable.profile_icon);
            }
        }
    }

    /**
     * Shows the user's full name in the menu header, or in the layout's user_name view when there
     * is no menu; it does nothing when Utils returns no user.
     */
    private void updateUserName() {
        User user = Utils.getUserInfo(this);
        if (user != null) {
            if (resideMenu != null) {
                resideMenu.updateProfileName(user.getNameSurName());
            } else {
                TextView userName = (TextView) findViewById(R.id.user_name);
                if (userName != null) {
                    userName.setText(user.getNameSurName());
                }
            }
        }
    }

    /**
     * Once the menu exists, every touch goes first to the menu, and the menu's return value
     * becomes this method's result; before setUpMenu runs, the default dispatch is used.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return resideMenu != null ?
                resideMenu.dispatchTouchEvent(ev) : super.dispatchTouchEvent(ev);
    }

    private ResideMenu.OnMenuListener menuListener = new ResideMenu.OnMenuListener() {
        @Override
        public void openMenu() {
        }

        @Override
        public void closeMenu() {
        }
    };

    /**
     * Handles taps on path strip items. The cast assumes the current page holds a
     * FilesAndFoldersFragment; any exception, such as a failed cast on another page, is caught and
     * only printed.
     */
    private View.OnClickListener mNavClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FolderNavItem itemClicked = (FolderNavItem) view;
            Logger.d("mNavClickListener", "Display Path: " + itemClicked.getDisplayPath() + " Path: " + itemClicked.getPath());
            try {
                FilesAndFoldersFragment filesAndFoldersFragment = (FilesAndFoldersFragment) mMainPagerAdapter.getFragment(mViewPager.getCurrentItem());
                filesAndFoldersFragment.goToDirectory(itemClicked);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Compares the clicked view against the item fields by reference, so each branch matches one
     * item. Views that match none fall through to the id switch for the two close buttons.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view == itemLanguage) {
                ResideMenuItem item = (ResideMenuItem) view;
                item.showSubMenu();
                // Marks the current language in the open sub-menu. The code 101 is the one
                // openRestartDialog saves for English and 100 the one it saves for Turkish; any
                // other value leaves no sub-item marked.
                int selectedLangCode = AppSettings.getSelectedLanguageCode(ResideMenuActivity.this);
                if (selectedLangCode == 101) {
                    item.updateSubSelector(menuItemEnglish.getTitle());
                } else if (selectedLangCode == 100) {
                    item.updateSubSelector(menuItemTurkish.getTitle());
                }
            } else if (view == menuItemEnglish) {
                openRestartDialog(menuItemEnglish);
            } else if (view == menuItemTurkish) {
                openRestartDialog(menuItemTurkish);
            } else if (view == itemSettings) {
                ResideMenuItem item = (ResideMenuItem) view;
                item.showSubMenu();
            } else if (view == itemChangePassword) {
                // Each dialog action closes the menu first, so the dialog does not open over the
                // slid-in menu.
                closeResideMenu();
                ChangePasswordDialog.newInstance().show(getSupportFragmentManager(), null);
            } else if (view == itemChangeImage) {
                closeResideMenu();
                ProfileImageDialog.newInstance()
                        .setProfileImageDialogListener(ResideMenuActivity.this)
                        .show(getSupportFragmentManager(), null);
            } else if (view == itemLogout) {
                closeResideMenu();
                LogoutDialog.newInstance().show(getSupportFragmentManager(), null);
            } else {
                switch (view.getId()) {
                    case R.id.left_close_button:
                    case R.id.right_close_button:
                        resideMenu.closeMenu();
                        break;
                }
            }
        }
    };

    protected ImageView mFolderNavUpButton;

    /**
     * Shared handler for the activity's own buttons. Most branches first hide both create panels,
     * so a panel never stays open across a tab change or menu toggle.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.menuBtn:
                mFolderCreateOptionsContainer.setVisibility(View.GONE);
                mNewTeamButtonLayout.setVisibility(View.GONE);
                toggle(ResideMenu.DIRECTION_LEFT);
                break;
            case R.id.userImage:
                mFolderCreateOptionsContainer.setVisibility(View.GONE);
                mNewTeamButtonLayout.setVisibility(View.GONE);
                toggle(ResideMenu.DIRECTION_RIGHT);
                break;
            case R.id.navigation_briefcase_btn:
                // Copies the path strip's items in order; the dialog opens only when the strip
                // holds at least one item. The fragment on screen supplies the title and receives
                // the dialog's clicks.
                List<FolderNavItem> items = new ArrayList<>();
                for (int i = 0; i < mFolderNavContainer.getChildCount(); i++) {
                    items.add((FolderNavItem) mFolderNavContainer.getChildAt(i));
                }
                BaseRokhFragment navClickListener = mMainPagerAdapter.getFragment(mViewPager.getCurrentItem());
                if (items.size() > 0) {
                    NavFoldersListDialog.newInstance(navClickListener.getNavTitle(this))
                            .setNavItems(items)
                            .setNavClickListener(navClickListener)
                            .show(getSupportFragmentManager(), null);
                }
                break;
            case R.id.folderBtn:
                mFolderCreateOptionsContainer.setVisibility(View.GONE);
                mNewTeamButtonLayout.setVisibility(View.GONE);
                // Tapping the tab of the page already shown calls goBack on that page's fragment;
                // otherwise it switches page. For example, on page 0 the folders tab calls goBack,
                // while on page 2 it moves to page 0.
                if (mViewPager.getCurrentItem() == 0) {
                    FilesAndFoldersFragment filesAndFoldersFragment = (FilesAndFoldersFragment) mMainPagerAdapter.getFragment(0);
                    filesAndFoldersFragment.goBack();
                } else {
                    mViewPager.setCurrentItem(0);
                }
                // Tab icons are refreshed here as well as in onPageSelected, because the goBack
                // path does not change the page and so fires no page callback.
                updateButtons(mViewPager.getCurrentItem());
                break;
            case R.id.teamBtn:
                mFolderCreateOptionsContainer.setVisibility(View.GONE);
                mNewTeamButtonLayout.setVisibility(View.GONE);
                if (mViewPager.getCurrentItem() == 1) {
                    TeamsFragment teamsFragment = (TeamsFragment) mMainPagerAdapter.getFragment(1);
                    teamsFragment.goBack();
                } else {
                    mViewPager.setCurrentItem(1);
                }
                updateButtons(mViewPager.getCurrentItem());
                break;
            case R.id.sharedBtn:
                mFolderCreateOptionsContainer.setVisibility(View.GONE);
                mNewTeamButtonLayout.setVisibility(View.GONE);
                // The shared page has no goBack step, so tapping its tab while on it only
                // refreshes the icons.
                if (mViewPager.getCurrentItem() != 2) {
                    mViewPager.setCurrentItem(2);
                }
                updateButtons(mViewPager.getCurrentItem());
                break;
            case R.id.filterBtn:
                Logger.d(TAG, "Filter button clicked");
                try {
                    // Filtering belongs to the fragment on screen; any exception it throws is
                    // caught and printed.
                    BaseRokhFragment baseFragment = mMainPagerAdapter.getFragment(mViewPager.getCurrentItem());
                    baseFragment.startFilter();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.addBtn:
                // Page 0 toggles the folder-create panel. Page 1 toggles the same panel while its
                // fragment is in file mode and the new-team panel otherwise. Page 2 does nothing.
                if (mViewPager.getCurrentItem() == 0) {
                    if (mFolderCreateOptionsContainer.getVisibility() == View.GONE) {
                        mFolderCreateOptionsContainer.setVisibility(View.VISIBLE);
                    } else {
                        mFolderCreateOptionsContainer.setVisibility(View.GONE);
                    }
                } else if (mViewPager.getCurrentItem() == 1) {
                    try {
                        TeamsFragment fragment = (TeamsFragment) mMainPagerAdapter.getFragment(mViewPager.getCurrentItem());
                        if (fragment.isInFileMode()) {
                            if (mFolderCreateOptionsContainer.getVisibility() == View.GONE) {
                                mFolderCreateOptionsContainer.setVisibility(View.VISIBLE);
                            } else {
                                mFolderCreateOptionsContainer.setVisibility(View.GONE);
                            }
                        } else {
                            if (mNewTeamButtonLayout.getVisibility() == View.GONE) {
                                mNewTeamButtonLayout.setVisibility(View.VISIBLE);
                            } else {
                                mNewTeamButtonLayout.setVisibility(View.GONE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.searchBtn:
                try {
                    // Logs the fragment tag, then lets the fragment on screen start its own
                    // search; any exception is caught and printed.
                    BaseRokhFragment baseFragment = mMainPagerAdapter.getFragment(mViewPager.getCurrentItem());
                    Logger.d(TAG, "fragmentTag: " + baseFragment.getFragmentTag());
                    baseFragment.startSearch();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.scanBtn:
                if (mFolderCreateOptionsContainer.getVisibility() == View.VISIBLE) {
                    mFolderCreateOptionsContainer.setVisibility(View.GONE);
                }
                // Scanning needs only the camera permission, but requestPermissions asks for
                // camera and storage together; the scan flag makes the permission result open the
                // scanner.
                if (hasCameraPermission()) {
                    openScanner();
                } else {
                    mCameraRequestPending = false;
                    mScanRequestPending = true;
                    requestPermissions();
                }
                break;

            case R.id.uploadBtn:
                if (mFolderCreateOptionsContainer.getVisibility() == View.VISIBLE) {
                    mFolderCreateOptionsContainer.setVisibility(View.GONE);
                }
                // Shows a two-column grid of upload sources: camera, photos and files.
                new BottomSheet.Builder(this)
                    .setSheet(R.menu.upload_menu)
                    .setTitle(getString(R.string.upload_bottom_sheet_title))
                    .grid()
                    .setColumnCount(2)
                    .setListener(new BottomSheetListener() {
                        @Override
                        public void onSheetShown(@NonNull BottomSheet bottomSheet) {

                        }

                        @Override
                        public void onSheetItemSelected(@NonNull BottomSheet bottomSheet, MenuItem menuItem) {
                            switch(menuItem.getItemId()) {
                                case R.id.upload_camera:
                                    // The camera source needs both camera and storage permission,
                                    // because onActivityResult writes the captured image to the
                                    // media store before uploading it.
                                    if (hasCameraPermission() && hasStoragePermission()) {
                                        openCamera();
                                    } else {
                                        mScanRequestPending = false;
                                        mCameraRequestPending = true;
                                        requestPermissions();
                                    }
                                    break;
                                case R.id.upload_photos:
                                    openImagePickerDialog();
                                    break;
                                case R.id.upload_file:
                                    openStorageDialog();
                                    break;
                            }
                        }

                        @Override
                        public void onSheetDismissed(@NonNull BottomSheet bottomSheet, @BottomSheetListener.DismissEvent int dismissEvent) {

                        }
                    })
                    .show();
                break;

            case R.id.createFolderBtn:
                if (mFolderCreateOptionsContainer.getVisibility() == View.VISIBLE) {
                    mFolderCreateOptionsContainer.setVisibility(View.GONE);
                }
                try {
                    // Folder creation is delegated to the fragment on screen; any exception is
                    // caught and printed.
                    BaseRokhFragment baseFragment = mMainPagerAdapter.getFragment(mViewPager.getCurrentItem());
                    baseFragment.createFolder();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.dialog_team_add_button:
                String lTeamName = mNewTeamNameInput.getText().toString();
                // A name that Utils.checkIsNullString flags shows a toast and leaves the input as
                // it is. Otherwise the input is cleared, and the team is created only while page 1
                // is showing.
                if (Utils.checkIsNullString(lTeamName)) {
                    Toast.makeText(mContext, getString(R.string.enter_team_name_msg), Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    mNewTeamNameInput.setText("");
                    if (mViewPager.getCurrentItem() == 1) {
                        TeamsFragment teamsFragment = (TeamsFragment) mMainPagerAdapter.getFragment(1);
                        teamsFragment.createNewTeam(lTeamName);
                    }
                }
                break;
        }
    }

    /**
     * Sets one active icon and one visible indicator for the given page; values other than 0, 1
     * and 2 leave every button unchanged.
     */
    private void updateButtons(int currentItem) {
        switch(currentItem) {
            case 0:
                mFoldersButton.setImageResource(R.drawable.my_folder_active);
                mTeamsButton.setImageResource(R.drawable.team_inactive);
                mSharedButton.setImageResource(R.drawable.shared_inactive);
                mFolderIndicator.setVisibility(View.VISIBLE);
                mTeamIndicator.setVisibility(View.INVISIBLE);
                mSharedIndicator.setVisibility(View.INVISIBLE);
                break;
            case 1:
                mFoldersButton.setImageResource(R.drawable.folder_menu_inactive);
                mTeamsButton.setImageResource(R.drawable.team_active);
                mSharedButton.setImageResource(R.drawable.shared_inactive);
                mFolderIndicator.setVisibility(View.INVISIBLE);
                mTeamIndicator.setVisibility(View.VISIBLE);
                mSharedIndicator.setVisibility(View.INVISIBLE);
                break;
            case 2:
                mFoldersButton.setImageResource(R.drawable.folder_menu_inactive);
                mTeamsButton.setImageResource(R.drawable.team_inactive);
                mSharedButton.setImageResource(R.drawable.shared_active);
                mFolderIndicator.setVisibility(View.INVISIBLE);
                mTeamIndicator.setVisibility(View.INVISIBLE);
                mSharedIndicator.setVisibility(View.VISIBLE);
                break;
        }
    }

    private boolean hasCameraPermission() {
        return (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean hasStoragePermission() {
        return (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Always requests camera and storage together under REQUEST_PERM_CAMERA, whichever action
     * triggered the request.
     */
    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        }, REQUEST_PERM_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Success is judged by grantResults[0], which matches CAMERA, the first permission
        // requested. An empty result, such as a cancelled request, or a denied camera entry shows
        // the denial toast.
        if (requestCode == REQUEST_PERM_CAMERA
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The pending flags pick which action to resume; if neither is set, a granted result
            // does nothing.
            if (mCameraRequestPending) {
                openCamera();
            } else if (mScanRequestPending) {
                openScanner();
            }
        } else {
            showToast(getString(R.string.camera_permission_denied_msg));
        }
    }

    /**
     * Launches the scanner activity; onActivityResult reads the saved file's path from its result
     * under REQUEST_SCAN_IMAGE.
     */
    private void openScanner() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivityForResult(intent, REQUEST_SCAN_IMAGE);
    }

    /**
     * 打开或关闭菜单。
     */
    private void toggle(int direction) {
        if (resideMenu != null) {
            // An open menu closes regardless of the direction given. For example, with the left
            // menu open, toggle(DIRECTION_RIGHT) closes it rather than opening the right menu.
            if (resideMenu.isOpened()) {
                resideMenu.closeMenu();
            } else {
                resideMenu.openMenu(direction);
            }
        }
    }

    /**
     * 获取 ResideMenu 实例。
     */
    public ResideMenu getResideMenu() {
        return resideMenu;
    }

    /**
     * Null-tolerant close, used before opening dialogs from the menu.
     */
    protected void closeResideMenu() {
        if (resideMenu != null) {
            resideMenu.closeMenu();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Refreshes the tab icons and the top-bar buttons for the new page, then refills the path
     * strip from that page's fragment.
     */
    @Override
    public void onPageSelected(int position) {
        Logger.d(TAG, "onPageSelected: " + position);
        updateButtons(position);
        if(position == 0) {
            mFilterButton.setVisibility(View.VISIBLE);
            mCreateButton.setVisibility(View.VISIBLE);
            mSearchButton.setVisibility(View.VISIBLE);
        } else if(position == 1) {
            // On page 1, search starts hidden and is shown again only if the teams fragment
            // reports requiresSearch.
            mFilterButton.setVisibility(View.VISIBLE);
            mCreateButton.setVisibility(View.VISIBLE);
            mSearchButton.setVisibility(View.GONE);
            try {
                TeamsFragment teamsFragment = (TeamsFragment) mMainPagerAdapter.getFragment(mViewPager.getCurrentItem());
                if(teamsFragment.requiresSearch()) {
                    mSearchButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if(position == 2) {
            // The shared page keeps only the filter button.
            mFilterButton.setVisibility(View.VISIBLE);
            mCreateButton.setVisibility(View.GONE);
            mSearchButton.setVisibility(View.GONE);
        }
        try {
            // Any exception while reading the fragment's nav items is caught and printed, leaving
            // the strip as it was.
            BaseRokhFragment fragment = mMainPagerAdapter.getFragment(mViewPager.getCurrentItem());
            updateNavItems(fragment.getNavItems());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCurrentDirectoryChanged(List<FolderNavItem> navItems) {
        updateNavItems(navItems);
    }

    /**
     * Replaces every strip item with the given list, in list order. The scroll to the right end
     * runs after a 200 ms delay, so the new items have time to lay out before the scroll uses the
     * strip's width.
     */
    private void updateNavItems(List<FolderNavItem> navItems) {
        mFolderNavContainer.removeAllViews();
        for (FolderNavItem item : navItems) {
            mFolderNavContainer.addView(item);
        }
        mNavScroller.postDelayed(new Runnable() {
            @Override
            public void run() {
                mNavScroller.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
            }
        }, 200);
    }

    @Override
    public void onProfileImageUpdated(Bitmap bitmap) {
        try {
            if (resideMenu != null) {
                ((ImageView) findViewById(R.id.userImage)).setImageBitmap(bitmap);
                resideMenu.updateProfileImage(bitmap);
            } else {
                ((ImageView) findViewById(R.id.user_image)).setImageBitmap(bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        openExitDialog();
    }

    /**
     * Asks before switching language. OK saves the chosen code, dismisses the dialog and restarts
     * the app; the description text is filled with the sub-item's title.
     */
    public void openRestartDialog(final ResideSubMenuItem langItem) {

        final BaseDialog lDialog = new BaseDialog(mContext, R.layout.dialog_template);
        lDialog.setContentLayout(R.layout.dialog_restart);

        ((TextView) lDialog.findViewById(R.id.dialog_confirm_heading)).setText(mContext.getString(R.string.change_language));
        ((TextView) lDialog.findViewById(R.id.dialog_confirm_description)).setText(String.format(mContext.getString(R.string.language_change_message), langItem.getTitle()));

        lDialog.setHeaderInvisible();
        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (langItem == menuItemEnglish) {
                    // These codes are the ones menuClickListener reads back: 101 for English, 100
                    // for Turkish.
                    AppSettings.saveSelectedLanguageCode(ResideMenuActivity.this, 101);
                } else if (langItem == menuItemTurkish) {
                    AppSettings.saveSelectedLanguageCode(ResideMenuActivity.this, 100);
                }
                lDialog.dismiss();
                IntentUtils.restartApp(ResideMenuActivity.this);
            }
        });
        lDialog.show();
    }

    /**
     * OK finishes the activity and then dismisses the dialog; the dialog's cancel path is left to
     * BaseDialog.
     */
    public void openExitDialog() {
        final BaseDialog lDialog = new BaseDialog(mContext, R.layout.dialog_template);
        lDialog.setContentLayout(R.layout.dialog_confirm);
        ((TextView) lDialog.findViewById(R.id.dialog_confirm_heading)).setText(mContext.getString(R.string.confirm_title));
        ((TextView) lDialog.findViewById(R.id.dialog_confirm_description)).setText(mContext.getString(R.string.exit_message));
        lDialog.setHeaderInvisible();
        lDialog.setOkButtonActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResideMenuActivity.this.finish();
                lDialog.dismiss();
            }
        });
        lDialog.show();
    }

    /**
     * Tracks selections in a dialog list by toggling each item's selected flag and its presence in
     * mSelectedItems. In single-select mode the other items are cleared after a tap. For example,
     * with A selected, tapping B adds B and the loop then removes A. Tapping B again empties the
     * list, so the loop is skipped.
     */
    private class DialogAdapterItemClickListener implements AdapterView.OnItemClickListener {

        List<ResponseObject> mSelectedItems = new ArrayList<>();
        boolean isMultiSelect = false;
        ArrayAdapter mAdapter;

        public DialogAdapterItemClickListener(ArrayAdapter pAdapter, boolean isMultiSelect) {
            this.isMultiSelect = isMultiSelect;
            mAdapter = pAdapter;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            ResponseObject lSelectedItem = (ResponseObject) adapterView.getItemAtPosition(position);

            ImageView iconView = (ImageView) view.findViewById(R.id.dialog_list_view_item_icon);
            TextView nameView = (TextView) view.findViewById(R.id.dialog_list_view_item_name);

            if (mSelectedItems.contains(lSelectedItem)) {
                lSelectedItem.setSelected(false);
                mSelectedItems.remove(lSelectedItem);
            } else {
                lSelectedItem.setSelected(true);
                mSelectedItems.add(lSelectedItem);
            }
            // The loop compares items with equals, so any other item equal to the tapped one keeps
            // its selection.
            if (!isMultiSelect && mSelectedItems.size() > 0) {
                for (int p = 0; p < adapterView.getCount(); p++) {
                    ResponseObject lItem = (ResponseObject) adapterView.getItemAtPosition(p);
                    if (!lItem.equals(lSelectedItem)) {
                        lItem.setSelected(false);
                        mSelectedItems.remove(lItem);
                    }
                }
            }
            // Redraws the list so the changed selected flags show.
            mAdapter.notifyDataSetChanged();
        }

        public ResponseObject getSelected() {
            // Returns the earliest remaining selection, or null when nothing is selected.
            return mSelectedItems.size() == 0 ? null : mSelectedItems.get(0);
        }

        public List<ResponseObject> getAllSelected() {
            // Returns the live list, so callers see later taps and can change the selection
            // through it.
            return mSelectedItems;
        }
    }

    private void openImagePickerDialog() {
        // Opens the photo picker for at most 10 photos; the onActivityResult case that reads
        // SELECTED_PHOTOS turns the picked paths into files.
        FilePickerBuilder.getInstance().setMaxCount(10)
                .setActivityTheme(R.style.PickerTheme)
                .pickPhoto(this);
    }

    private void openStorageDialog() {
        // The .zip and .rar extensions are listed together under one "ZIP" file type; results come
        // back in the onActivityResult case that reads SELECTED_DOCS.
        String[] zipTypes = new String[] {".zip", ".rar"};
        FilePickerBuilder.getInstance().setMaxCount(10)
                .addFileSupport("ZIP", zipTypes, R.drawable.file_icon_active)
                .setActivityTheme(R.style.PickerTheme)
                .pickFile(this);
    }

    private void openCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Starts the capture only when some activity can handle the intent; without one, the tap
        // does nothing.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch builds a File list and opens an UploadDialog for the current page: the
        // folders page uploads to its current directory, and the teams page also passes the
        // selected team's guid. On any other page nothing is uploaded.
        switch(requestCode) {
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == RESULT_OK) {
                    try {
                        // With no output URI given, the camera returns a small bitmap under the
                        // "data" extra. It is saved to the media store to get a real file path, so
                        // the captured image is uploaded as a file.
                        Bitmap imageBitmap = (Bitmap)data.getExtras().get("data");
                        Uri tempUri = getImageUri(getApplicationContext(), imageBitmap);

                        // CALL THIS METHOD TO GET THE ACTUAL PATH
                        File finalFile = new File(getRealPathFromURI(tempUri));
                        Logger.d(TAG, "Captured Image File: " + finalFile.getAbsolutePath());
                        List<File> files = new ArrayList<>();
                        files.add(finalFile);
                        if (mMainPagerAdapter.getFragment(mViewPager.getCurrentItem()) instanceof FilesAndFoldersFragment) {
                            FilesAndFoldersFragment filesAndFoldersFragment = (FilesAndFoldersFragment) mMainPagerAdapter.getFragment(mViewPager.getCurrentItem());
                            String targetDir = filesAndFoldersFragment.getCurrentDirectory();
                            UploadDialog.newInstance(targetDir)
                                    .setFileList(files)
                                    .askForFileName(true)
                                    .setDirectoryChangeListener(filesAndFoldersFragment)
                                    .show(getSupportFragmentManager(), null);
                        } else if (mMainPagerAdapter.getFragment(mViewPager.getCurrentItem()) instanceof TeamsFragment) {
                            TeamsFragment teamsFragment = (TeamsFragment) mMainPagerAdapter.getFragment(mViewPager.getCurrentItem());
                            String targetDir = teamsFragment.getCurrentDirectory();
                            UploadDialog.newInstance(targetDir)
                                    .setFileList(files)
                                    .askForFileName(true)
                                    .setTeamGuid(teamsFragment.getSelectedTeam().getGuid())
                                    .setDirectoryChangeListener(teamsFragment)
                                    .show(getSupportFragmentManager(), UploadDialog.class.getSimpleName());
                        }
                    } catch (Exception e) {
                        showToast(ExceptionUtils.getErrorMessage(e));
                        e.printStackTrace();
                    }
                }
                break;
            case 233:
                // Both picker branches check data for null and copy the path list before building
                // files; their exceptions are printed but not shown to the user.
                if (resultCode == RESULT_OK && data != null) {
                    List<String> photoPaths = new ArrayList<>();
                    photoPaths.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));
                    Logger.d(TAG, "Picked images: " + photoPaths.size());
                    List<File> files = new ArrayList<>();
                    for(String path : photoPaths) {
                        files.add(new File(path));
                    }
                    try {
                        if (mMainPagerAdapter.getFragment(mViewPager.getCurrentItem()) instanceof FilesAndFoldersFragment) {
                            FilesAndFoldersFragment filesAndFoldersFragment = (FilesAndFoldersFragment) mMainPagerAdapter.getFragment(mViewPager.getCurrentItem());
                            String targetDir = filesAndFoldersFragment.getCurrentDirectory();
                            UploadDialog.newInstance(targetDir)
                                    .setFileList(files)
                                    .setDirectoryChangeListener(filesAndFoldersFragment)
                                    .show(getSupportFragmentManager(), null);
                        } else if (mMainPagerAdapter.getFragment(mViewPager.getCurrentItem()) instanceof TeamsFragment) {
                            TeamsFragment teamsFragment = (TeamsFragment) mMainPagerAdapter.getFragment(mViewPager.getCurrentItem());
                            String targetDir = teamsFragment.getCurrentDirectory();
                            UploadDialog.newInstance(targetDir)
                                    .setFileList(files)
                                    .setTeamGuid(teamsFragment.getSelectedTeam().getGuid())
                                    .setDirectoryChangeListener(teamsFragment)
                                    .show(getSupportFragmentManager(), UploadDialog.class.getSimpleName());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 234:
                if (resultCode == RESULT_OK && data != null) {
                    List<String> docPaths = new ArrayList<>();
                    docPaths.addAll(data.getStringArrayListExtra("SELECTED_DOCS"));
                    Logger.d(TAG, "Picked files : " + docPaths.size());
                    List<File> files = new ArrayList<>();
                    for(String path : docPaths) {
                        files.add(new File(path));
                    }
                    try {
                        if (mMainPagerAdapter.getFragment(mViewPager.getCurrentItem()) instanceof FilesAndFoldersFragment) {
                            FilesAndFoldersFragment filesAndFoldersFragment = (FilesAndFoldersFragment) mMainPagerAdapter.getFragment(mViewPager.getCurrentItem());
                            String targetDir = filesAndFoldersFragment.getCurrentDirectory();
                            UploadDialog.newInstance(targetDir)
                                    .setFileList(files)
                                    .setDirectoryChangeListener(filesAndFoldersFragment)
                                    .show(getSupportFragmentManager(), null);
                        } else if (mMainPagerAdapter.getFragment(mViewPager.getCurrentItem()) instanceof TeamsFragment) {
                            TeamsFragment teamsFragment = (TeamsFragment) mMainPagerAdapter.getFragment(mViewPager.getCurrentItem());
                            String targetDir = teamsFragment.getCurrentDirectory();
                            UploadDialog.newInstance(targetDir)
                                    .setFileList(files)
                                    .setDirectoryChangeListener(teamsFragment)
                                    .setTeamGuid(teamsFragment.getSelectedTeam().getGuid())
                                    .show(getSupportFragmentManager(), UploadDialog.class.getSimpleName());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case REQUEST_SCAN_IMAGE:
                // The scanner returns one path; a null path skips the upload. Only the teams
                // branch asks the user for a file name here.
                if (resultCode == RESULT_OK) {
                    String path = data.getStringExtra("SCANNED_FILE_PATH");
                    if (path != null) {
                        File file = new File(path);
                        List<File> files = new ArrayList<>();
                        files.add(file);
                        try {
                            if (mMainPagerAdapter.getFragment(mViewPager.getCurrentItem()) instanceof FilesAndFoldersFragment) {
                                FilesAndFoldersFragment filesAndFoldersFragment = (FilesAndFoldersFragment) mMainPagerAdapter.getFragment(mViewPager.getCurrentItem());
                                String targetDir = filesAndFoldersFragment.getCurrentDirectory();
                                UploadDialog.newInstance(targetDir)
                                        .setFileList(files)
                                        .setDirectoryChangeListener(filesAndFoldersFragment)
                                        .show(getSupportFragmentManager(), null);
                            } else if (mMainPagerAdapter.getFragment(mViewPager.getCurrentItem()) instanceof TeamsFragment) {
                                TeamsFragment teamsFragment = (TeamsFragment) mMainPagerAdapter.getFragment(mViewPager.getCurrentItem());
                                String targetDir = teamsFragment.getCurrentDirectory();
                                UploadDialog.newInstance(targetDir)
                                        .setFileList(files)
                                        .setTeamGuid(teamsFragment.getSelectedTeam().getGuid())
                                        .askForFileName(true)
                                        .setDirectoryChangeListener(teamsFragment)
                                        .show(getSupportFragmentManager(), UploadDialog.class.getSimpleName());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast(ExceptionUtils.getErrorMessage(e));
                        }
                    }
                }
                break;
        }
    }

    /**
     * Saves the bitmap as a new media store image titled "Title" and returns its content URI.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Reads the DATA column of the URI's first row. Returns null when the query gives no cursor or
     * no rows; the cursor is closed only on the branch that reads a row.
     */
    public String getRealPathFromURI(Uri uri) {
        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            path = cursor.getString(idx);
            cursor.close();
        }
        return path;
    }

    /**
     * Uploads into the open team on the Teams page, else into the current folder of My folders. On
     * any other page the cast throws, because nothing here catches it.
     */
    public void onUploadRequested(File file) {
        List<File> files = new ArrayList<>();
        files.add(file);
        // The teams page uploads into its selected team with the team's guid, and the return keeps
        // the folders path below from also running.
        if (mMainPagerAdapter.getFragment(mViewPager.getCurrentItem()) instanceof TeamsFragment) {
            TeamsFragment teamsFragment = (TeamsFragment) mMainPagerAdapter.getFragment(mViewPager.getCurrentItem());
            UploadDialog.newInstance(teamsFragment.getCurrentDirectory())
                    .setFileList(files)
                    .setTeamGuid(teamsFragment.getSelectedTeam().getGuid())
                    .setDirectoryChangeListener(teamsFragment)
                    .show(getSupportFragmentManager(), UploadDialog.class.getSimpleName());
            return;
        }
        FilesAndFoldersFragment filesAndFoldersFragment = (FilesAndFoldersFragment) mMainPagerAdapter.getFragment(mViewPager.getCurrentItem());
        String targetDir = filesAndFoldersFragment.getCurrentDirectory();
        UploadDialog.newInstance(targetDir)
                .setFileList(files)
                .setDirectoryChangeListener(filesAndFoldersFragment)
                .show(getSupportFragmentManager(), null);
    }

    /**
     * Shows search only on page 1, and only when it is hidden; any other state just logs. The
     * teams fragment can call this as its search need changes.
     */
    public void displaySearchIcon() {
        if(mViewPager.getCurrentItem() == 1 && mSearchButton != null && mSearchButton.getVisibility() == View.GONE) {
            mSearchButton.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "Search button is null or is already visible");
        }
    }

    /**
     * Counterpart of displaySearchIcon: hides search only on page 1 when it is visible, and logs
     * otherwise.
     */
    public void hideSearchIcon() {
        if(mViewPager.getCurrentItem() == 1 && mSearchButton != null && mSearchButton.getVisibility() == View.VISIBLE) {
            mSearchButton.setVisibility(View.GONE);
        } else {
            Log.d(TAG, "Search button is null or is already hidden");
        }
    }
}
