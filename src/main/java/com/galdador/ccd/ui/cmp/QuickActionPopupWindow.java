package com.galdador.ccd.ui.cmp;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

/**
 * Drop-down menu under an anchor view. The caller fills its list; a touch outside closes it.
 */
public class QuickActionPopupWindow extends PopupWindow {
	private final View mAnchor;
	private final ListView mListView;

	public QuickActionPopupWindow(View anchor) {
		super(anchor.getContext());
		mAnchor = anchor;
		mListView = new ListView(anchor.getContext());
		setContentView(mListView);
		setWidth(anchor.getResources().getDisplayMetrics().widthPixels / 2);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(0xFFFFFFFF));
		setOutsideTouchable(true);
		setFocusable(true);
	}

	public ListView getListView() {
		return mListView;
	}

	/**
	 * Shows the menu under its anchor, with the drop-down animation when animate is true.
	 */
	public void show(boolean animate) {
		if (isShowing()) {
			return;
		}
		setAnimationStyle(animate ? android.R.style.Animation_Dialog : 0);
		showAsDropDown(mAnchor);
	}
}
