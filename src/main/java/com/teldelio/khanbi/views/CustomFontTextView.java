/*
 * A TextView that always draws with the typeface from FontCache and can swap its text with a fade.
 * fadeOutAndSetText stores the new text and starts a fade-out; when that ends, onAnimationEnd
 * applies the stored text and starts a fade-in. Both animations are built once per view, at 500 ms
 * when inflated with attributes only and 1000 ms otherwise.
 */
package com.teldelio.khanbi.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

public class CustomFontTextView extends TextView implements Animation.AnimationListener
{

	private Animation mFadeOutAnimation;
	private Animation mFadeInAnimation;

	/**
	 * Text held from fadeOutAndSetText until the fade-out ends; null keeps the current text but
	 * still fades back in.
	 */
	private String mPendingText;

	/* ---- Constructors ---- */
	public CustomFontTextView(Context context)
	{
		super(context);

		mFadeOutAnimation = getFadeOutAnimation(1000);
		mFadeInAnimation = getFadeInAnimation(1000);

		applyCustomFont(context);
	}

	public CustomFontTextView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		mFadeOutAnimation = getFadeOutAnimation(500);
		mFadeInAnimation = getFadeInAnimation(500);

		applyCustomFont(context);
	}

	public CustomFontTextView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		mFadeOutAnimation = getFadeOutAnimation(1000);
		mFadeInAnimation = getFadeInAnimation(1000);

		applyCustomFont(context);
	}

	/* ---- Methods ---- */
	private void applyCustomFont(Context context)
	{
		Typeface customFont = FontCache.getTypeface(context);
		setTypeface(customFont);
	}

	/* ---- Animation for Text ---- */
	public void fadeOutAndSetText(String text)
	{
		this.mPendingText = text;
		this.startAnimation(mFadeOutAnimation);
		// The listener goes on the fade-out object just started, so this view hears when it ends;
		// the fade-in gets no listener.
		this.getAnimation().setAnimationListener(this);
	}

	protected Animation getFadeOutAnimation(final long duration)
	{
		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setInterpolator(new AccelerateInterpolator());
		// Fill-after keeps the view transparent after the fade-out until the fade-in replaces it.
		animation.setFillAfter(true);
		animation.setDuration(duration);
		return animation;
	}

	protected Animation getFadeInAnimation(final long duration)
	{
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setInterpolator(new AccelerateInterpolator());
		animation.setFillAfter(true);
		animation.setDuration(duration);
		return animation;
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		// Checked by identity, so the end of any other animation is ignored.
		if (animation == this.mFadeOutAnimation)
		{
			if (this.mPendingText != null)
			{
				this.setText(this.mPendingText);
				this.invalidate();
			}
			this.startAnimation(mFadeInAnimation);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
	}

}
