package com.teldelio.khanbi.custom_reside_menu;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldelio.khanbi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Slide-out menus on both sides of an activity. attachToActivity puts the menus behind the
 * activity's screen; openMenu shrinks the screen by the scale value and moves it aside to show the
 * left (DIRECTION_LEFT) or right (DIRECTION_RIGHT) menu. While a menu is open, a tap on the
 * shrunk screen closes it. A horizontal swipe on the screen, outside the ignored views, opens the
 * menu on the side it comes from. The activity hands its touches to dispatchTouchEvent.
 */
public class ResideMenu extends FrameLayout {

    /**
     * A direction names the menu's side; a rightward swipe opens the left menu.
     */
    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    /**
     * In milliseconds, for both opening and closing.
     */
    private static final long ANIMATION_DURATION = 250;
    /** Share of the screen's width the shrunk screen moves aside. */
    private static final float TRANSLATION_FACTOR = 0.55f;

    private Activity mActivity;
    private View mContent;
    private final View mLeftMenuView;
    private final View mRightMenuView;
    private final LinearLayout mLeftMenuLayout;
    private final LinearLayout mRightMenuLayout;
    private final ImageView mUserImage;
    private final TextView mUserName;

    private OnMenuListener mMenuListener;
    /**
     * By default the screen is half size while a menu is open.
     */
    private float mScaleValue = 0.5f;
    private boolean mOpened;
    private final List<View> mIgnoredViews = new ArrayList<>();

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /** The current gesture may open a menu. */
    private boolean mSwipeAllowed;
    /** The current gesture is taken by the menu, not passed to the screen. */
    private boolean mGestureTaken;
    private boolean mCloseOnUp;
    /** A touch is being passed to the window, whose views include this one. */
    private boolean mPassingOn;

    public ResideMenu(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.residemenu, this, true);
        mLeftMenuView = findViewById(R.id.sv_left_menu);
        mRightMenuView = findViewById(R.id.sv_right_menu);
        mLeftMenuLayout = (LinearLayout) findViewById(R.id.layout_left_menu);
        mRightMenuLayout = (LinearLayout) findViewById(R.id.layout_right_menu);
        mUserImage = (ImageView) findViewById(R.id.user_image);
        mUserName = (TextView) findViewById(R.id.user_name);
        mLeftMenuView.setVisibility(GONE);
        mRightMenuView.setVisibility(GONE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Puts the menus behind the activity's screen, under its window.
     */
    public void attachToActivity(Activity activity) {
        mActivity = activity;
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        // The screen's content root. Call this after setContentView, so that the decor view holds
        // it.
        mContent = decorView.getChildAt(0);
        if (mContent.getBackground() == null) {
            // The shrunk screen keeps the window's background over the menus behind it.
            TypedArray attrs = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
            mContent.setBackground(attrs.getDrawable(0));
            attrs.recycle();
        }
        // Index 0 puts the menus below the screen in drawing order.
        decorView.addView(this, 0, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMenuListener(OnMenuListener menuListener) {
        mMenuListener = menuListener;
    }

    /**
     * The size of the screen while a menu is open, as a share of its full size.
     */
    public void setScaleValue(float scaleValue) {
        mScaleValue = scaleValue;
    }

    public void addMenuItem(ResideMenuItem menuItem, int direction) {
        if (direction == DIRECTION_LEFT) {
            mLeftMenuLayout.addView(menuItem);
        } else {
            mRightMenuLayout.addView(menuItem);
        }
    }

    public View getLeftMenuView() {
        return mLeftMenuView;
    }

    public View getRightMenuView() {
        return mRightMenuView;
    }

    /**
     * Swipes that start on this view stay with it and open no menu.
     */
    public void addIgnoredView(View view) {
        mIgnoredViews.add(view);
    }

    public void updateProfileImage(Bitmap bitmap) {
        mUserImage.setImageBitmap(bitmap);
    }

    public void updateProfileName(String name) {
        mUserName.setText(name);
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void openMenu(int direction) {
        View menuView = direction == DIRECTION_LEFT ? mLeftMenuView : mRightMenuView;
        // The other side is hidden, so only one menu shows behind the screen.
        View otherView = direction == DIRECTION_LEFT ? mRightMenuView : mLeftMenuView;
        otherView.setVisibility(GONE);
        menuView.setVisibility(VISIBLE);
        // Taken from the width at opening time: a 1080 px screen moves 594 px. The shrink is about
        // the view's centre, its default pivot.
        float translation = mContent.getWidth() * TRANSLATION_FACTOR;
        // Cancelled first, so the new animation starts from wherever the last one stopped.
        mContent.animate().cancel();
        mContent.animate()
                .scaleX(mScaleValue)
                .scaleY(mScaleValue)
                .translationX(direction == DIRECTION_LEFT ? translation : -translation)
                .setDuration(ANIMATION_DURATION)
                .start();
        // The listener hears only a change from closed to open; reopening to the other side only
        // moves the screen.
        boolean wasOpened = mOpened;
        mOpened = true;
        if (!wasOpened && mMenuListener != null) {
            mMenuListener.openMenu();
        }
    }

    public void closeMenu() {
        mContent.animate().cancel();
        mContent.animate()
                .scaleX(1f)
                .scaleY(1f)
                .translationX(0f)
                .setDuration(ANIMATION_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Runs only if the closing animation ends. A cancel by openMenu skips it,
                        // so the new menu is not hidden.
                        mLeftMenuView.setVisibility(GONE);
                        mRightMenuView.setVisibility(GONE);
                    }
                })
                .start();
        boolean wasOpened = mOpened;
        mOpened = false;
        if (wasOpened && mMenuListener != null) {
            mMenuListener.closeMenu();
        }
    }

    /**
     * Takes every touch of the activity's window: opens a menu on a horizontal swipe, closes it on
     * a tap on the shrunk screen, and passes everything else on to the window's views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // passOn sets this while the window redispatches. Without it, the event would loop back
        // here.
        if (mPassingOn) {
            // Reached as one of the window's views: the menus take the touch.
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mGestureTaken = false;
                // Tap-to-close needs the down on the shrunk screen; downs on the menus go through
                // to them.
                mCloseOnUp = mOpened && isOnContent(ev);
                // Swipes open a menu only from the closed state.
                mSwipeAllowed = !mOpened && !isInIgnoredView(ev);
                if (mCloseOnUp) {
                    // The whole gesture is taken, and the screen's views never see it.
                    mGestureTaken = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mGestureTaken) {
                    return true;
                }
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                // Example: with a slop of 24 px, the finger must move more than 72 px sideways,
                // and over twice as far sideways as up or down.
                if (mSwipeAllowed && Math.abs(dx) > 3 * mTouchSlop && Math.abs(dx) > 2 * Math.abs(dy)) {
                    mGestureTaken = true;
                    // The screen's views lose the gesture they had started.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    // A copy, so the live event is untouched; it is recycled once passed on.
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    passOn(cancel);
                    cancel.recycle();
                    openMenu(dx > 0 ? DIRECTION_LEFT : DIRECTION_RIGHT);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mGestureTaken) {
                    mGestureTaken = false;
                    // Only an up closes the menu; a cancel just ends the gesture. Drags that began
                    // on the shrunk screen also close on up.
                    if (mCloseOnUp && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        closeMenu();
                    }
                    mCloseOnUp = false;
                    return true;
                }
                break;
            default:
                if (mGestureTaken) {
                    return true;
                }
                break;
        }
        // Downs, and any gesture not taken, reach the window's views as normal.
        return passOn(ev);
    }

    private boolean passOn(MotionEvent ev) {
        mPassingOn = true;
        try {
            // As in Activity.dispatchTouchEvent, the activity's onTouchEvent gets what no view
            // consumed.
            return mActivity.getWindow().superDispatchTouchEvent(ev) || mActivity.onTouchEvent(ev);
        } finally {
            // Reset even if a view throws, so later touches are not treated as reentry.
            mPassingOn = false;
        }
    }

    /**
     * Whether the touch falls on the screen as it is drawn now, shrunk and moved aside.
     */
    private boolean isOnContent(MotionEvent ev) {
        // Event coordinates share the content's parent frame, since this view fills the decor
        // view.
        RectF bounds = new RectF(0, 0, mContent.getWidth(), mContent.getHeight());
        Matrix matrix = mContent.getMatrix();
        matrix.mapRect(bounds);
        bounds.offset(mContent.getLeft(), mContent.getTop());
        return bounds.contains(ev.getX(), ev.getY());
    }

    private boolean isInIgnoredView(MotionEvent ev) {
        int[] location = new int[2];
        for (View view : mIgnoredViews) {
            // Null or hidden views cannot hold a touch.
            if (view == null || !view.isShown()) {
                continue;
            }
            // Window coordinates equal this view's own, as it fills the decor view at the origin.
            view.getLocationInWindow(location);
            if (ev.getX() >= location[0] && ev.getX() < location[0] + view.getWidth()
                    && ev.getY() >= location[1] && ev.getY() < location[1] + view.getHeight()) {
                return true;
            }
        }
        return false;
    }

    public interface OnMenuListener {
        void openMenu();

        void closeMenu();
    }
}
