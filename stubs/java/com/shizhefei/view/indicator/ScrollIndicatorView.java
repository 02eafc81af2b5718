/* Stand-in for the shizhefei indicator library's ScrollIndicatorView (not served): a HorizontalScrollView holding a
 * row of the adapter's tab views. A tap on a tab switches the pager to its page; the selected tab is selected
 * (View.setSelected), gets the transition listener's colour and size, the scroll bar under it, and is scrolled to. */
package com.shizhefei.view.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.shizhefei.view.indicator.slidebar.ColorBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab colours, text sizes and the bar change only when a page is selected, snapping at once with
 * no blending while the pager is dragged, whereas the library moves its scroll bar and blends the
 * transition listener's colour and size by scroll offset.
 */
public class ScrollIndicatorView extends HorizontalScrollView implements Indicator {
	private final LinearLayout tabs;
	private ColorBar scrollBar;
	private OnTransitionTextListener transition;
	private IndicatorViewPager.IndicatorFragmentPagerAdapter adapter;
	private ViewPager viewPager;
	private int current;

	public ScrollIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabs = new LinearLayout(context);
		addView(tabs, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setScrollBar(ColorBar scrollBar) {
		this.scrollBar = scrollBar;
		invalidate();
	}

	public void setOnTransitionListener(OnTransitionTextListener transition) {
		this.transition = transition;
		setCurrentItem(current);
	}

	@Override
	public void setAdapter(IndicatorViewPager.IndicatorFragmentPagerAdapter adapter, ViewPager viewPager) {
		this.adapter = adapter;
		this.viewPager = viewPager;
		notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetChanged() {
		List<View> old = new ArrayList<View>();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			old.add(tabs.getChildAt(i));
		}
		tabs.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int page = i;
			View tab = adapter.getViewForTab(i, i < old.size() ? old.get(i) : null, tabs);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(page);
				}
			});
			tabs.addView(tab);
		}
		setCurrentItem(viewPager.getCurrentItem());
	}

	@Override
	public void setCurrentItem(int item) {
		current = item;
		for (int i = 0; i < tabs.getChildCount(); i++) {
			View tab = tabs.getChildAt(i);
			tab.setSelected(i == item);
			if (transition != null) {
				transition.apply(tab, i == item);
			}
		}
		View tab = tabs.getChildAt(item);
		if (tab != null) {
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		View tab = tabs.getChildAt(current);
		if (scrollBar != null && tab != null) {
			scrollBar.draw(canvas, tabs.getLeft() + tab.getLeft(), tabs.getLeft() + tab.getRight(), getHeight());
		}
	}
}
