/*
 * Makes a view inside a LinearLayout appear to slide in or out by animating its bottom margin. The
 * constructor measures the view, picks the direction from its current visibility, applies the
 * start margin and makes the view visible. applyTransformation then sets the margin for each frame
 * and asks for a new layout.
 */
package com.galdador.ccd.ui.cmp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Slides a row's toolbar open when it is hidden and closed when it is shown, by moving its bottom
 * margin between minus its height and 0. A closed toolbar ends GONE.
 */
public class MyAppsExpandAnimation extends Animation {
	private final View mView;
	private final LinearLayout.LayoutParams mLayoutParams;
	private final int mMarginStart;
	private final int mMarginEnd;
	private final boolean mIsExpanding;

	public MyAppsExpandAnimation(Context context, View view, int duration) {
		setDuration(duration);
		mView = view;
		// The direction is fixed at construction: INVISIBLE or GONE means expand, and VISIBLE
		// means collapse.
		mIsExpanding = view.getVisibility() != View.VISIBLE;
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Params of any other type are replaced with match-parent by wrap-content params, which
		// are applied to the view below.
		mLayoutParams = params instanceof LinearLayout.LayoutParams
				? (LinearLayout.LayoutParams) params
				: new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		int width = context.getResources().getDisplayMetrics().widthPixels;
		// An at-most screen width and an unbounded height give the view's natural height. For
		// example, a 120 px toolbar gets margins from -120 to 0 when it expands.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int height = view.getMeasuredHeight();
		mMarginStart = mIsExpanding ? -height : 0;
		mMarginEnd = mIsExpanding ? 0 : -height;
		// The view is shown at its start margin before the first frame. When it collapses, it
		// stays visible until the end.
		mLayoutParams.bottomMargin = mMarginStart;
		view.setLayoutParams(mLayoutParams);
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		// The margin moves in a straight line between the two ends. For example, expanding from
		// -120 at interpolatedTime 0.5 gives -120 + 120 * 0.5 = -60.
		mLayoutParams.bottomMargin = mMarginStart + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
		// Only a finished collapse hides the view, and GONE frees its space in the layout.
		if (interpolatedTime >= 1.0f && !mIsExpanding) {
			mView.setVisibility(View.GONE);
		}
		// A margin change shows only after a new layout pass.
		mView.requestLayout();
	}
}
