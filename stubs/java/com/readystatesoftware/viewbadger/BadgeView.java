/* Stand-in for android-viewbadger's BadgeView (not served): a small TextView badge over a target view. The first
 * show() puts the target, in its parent at its index, into a FrameLayout that also holds the badge. Positions as in
 * the library: 1 top left, 2 top right, 3 bottom left, 4 bottom right, 5 centre. */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {
	private static final int[] GRAVITY = {Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.LEFT,
			Gravity.TOP | Gravity.RIGHT, Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER};

	private final View target;
	private final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, GRAVITY[2]);

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;
		int gap = (int) (5 * getResources().getDisplayMetrics().density);
		params.setMargins(gap, gap, gap, gap);
		setPadding(gap, 0, gap, 0);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextColor(Color.WHITE);
		setBadgeBackgroundColor(0xCCFF0000);
		setVisibility(View.GONE);
	}

	public void setBadgePosition(int position) {
		params.gravity = GRAVITY[position];
		setLayoutParams(params);
	}

	public void setBadgeBackgroundColor(int color) {
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(8 * getResources().getDisplayMetrics().density);
		background.setColor(color);
		setBackground(background);
	}

	public void show() {
		if (getParent() == null) {
			ViewGroup parent = (ViewGroup) target.getParent();
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams targetParams = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout box = new FrameLayout(getContext());
			parent.addView(box, index, targetParams);
			box.addView(target, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			box.addView(this, params);
		}
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
