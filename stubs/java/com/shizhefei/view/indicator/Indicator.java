/* Stand-in for the shizhefei indicator library's Indicator (not served): a tab strip that IndicatorViewPager drives. */
package com.shizhefei.view.indicator;

import android.support.v4.view.ViewPager;

public interface Indicator {
	/** Lays out the adapter's tab views; a tap on a tab selects its page of the pager. */
	void setAdapter(IndicatorViewPager.IndicatorFragmentPagerAdapter adapter, ViewPager viewPager);

	/** Lays out the tabs again from the adapter. */
	void notifyDataSetChanged();

	/** Marks the tab of this page as selected. */
	void setCurrentItem(int item);
}
