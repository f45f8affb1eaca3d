/*
 * Stand-in for com.github.nuptboyzhb.lib.SuperSwipeRefreshLayout of the SuperSwipeRefreshLayout
 * library (not served by any registry here): a layout around one scrolling list. Pulling the list
 * down while it is at its top moves it down and shows the header view above it; released past the
 * header's height it stays open (refreshing) until setRefreshing(false), released earlier it
 * closes. The pull listener hears the pull distance, whether a release would refresh, and the
 * refresh itself.
 */
package com.github.nuptboyzhb.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Only the pull-down header is imitated: the library's footer view and its push-to-load-more
 * listener have no counterpart in this stub.
 */
public class SuperSwipeRefreshLayout extends ViewGroup {

    /** Share of the finger's travel the list follows. */
    private static final float DRAG_RATE = 0.5f;
    private static final long ANIMATION_DURATION = 200;

    private View mTarget;
    private View mHeaderView;
    private OnPullRefreshListener mListener;
    private final int mTouchSlop;

    private int mOffset;
    private boolean mRefreshing;
    private boolean mPullEnable;
    private boolean mDragging;
    private float mDownY;
    private ValueAnimator mAnimator;

    public SuperSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * The view shown above the list while it is pulled down.
     */
    public void setHeaderView(View headerView) {
        if (mHeaderView != null) {
            removeView(mHeaderView);
        }
        mHeaderView = headerView;
        if (headerView != null) {
            addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        mListener = listener;
    }

    /**
     * true keeps the header open; false closes it.
     */
    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        animateOffsetTo(refreshing ? headerHeight() : 0);
    }

    private View getTarget() {
        if (mTarget == null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) != mHeaderView) {
                    mTarget = getChildAt(i);
                    break;
                }
            }
        }
        return mTarget;
    }

    private int headerHeight() {
        return mHeaderView == null ? 0 : mHeaderView.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        View target = getTarget();
        if (target != null) {
            target.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        if (mHeaderView != null) {
            mHeaderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        View target = getTarget();
        if (target != null) {
            target.layout(left, top + mOffset, left + target.getMeasuredWidth(), top + mOffset + target.getMeasuredHeight());
        }
        if (mHeaderView != null) {
            int headerTop = top + mOffset - mHeaderView.getMeasuredHeight();
            mHeaderView.layout(left, headerTop, left + mHeaderView.getMeasuredWidth(), top + mOffset);
        }
    }

    private boolean canPull() {
        View target = getTarget();
        return isEnabled() && target != null && mHeaderView != null && !target.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only the event's first pointer is followed here, so a second finger is not tracked,
        // while the library follows the active pointer as the platform's SwipeRefreshLayout does.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY() - mOffset / DRAG_RATE;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && canPull() && ev.getY() - mDownY - mOffset / DRAG_RATE > mTouchSlop) {
                    mDragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch (an empty list).
                mDownY = ev.getY() - mOffset / DRAG_RATE;
                return canPull();
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && canPull() && ev.getY() - mDownY - mOffset / DRAG_RATE > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    cancelAnimation();
                    int offset = (int) Math.max(0, Math.min((ev.getY() - mDownY) * DRAG_RATE, 2 * headerHeight()));
                    setOffset(offset);
                    if (mListener != null) {
                        mListener.onPullDistance(offset);
                    }
                    boolean enable = offset >= headerHeight();
                    if (enable != mPullEnable) {
                        mPullEnable = enable;
                        if (mListener != null) {
                            mListener.onPullEnable(enable);
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    boolean refresh = ev.getActionMasked() == MotionEvent.ACTION_UP && mOffset >= headerHeight();
                    mPullEnable = false;
                    if (refresh) {
                        boolean wasRefreshing = mRefreshing;
                        setRefreshing(true);
                        if (!wasRefreshing && mListener != null) {
                            mListener.onRefresh();
                        }
                    } else {
                        setRefreshing(mRefreshing);
                    }
                }
                return true;
        }
        return false;
    }

    private void setOffset(int offset) {
        if (offset != mOffset) {
            mOffset = offset;
            requestLayout();
        }
    }

    private void animateOffsetTo(int offset) {
        cancelAnimation();
        mAnimator = ValueAnimator.ofInt(mOffset, offset);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        void onPullEnable(boolean enable);
    }
}
