/* Stand-in for the shizhefei indicator library's IndicatorViewPager (not served): joins a tab strip to a ViewPager.
 * The adapter's fragments fill the pager (a FragmentStatePagerAdapter, so a new adapter makes new fragments), its tab
 * views the strip; a page switch marks its tab, a tap on a tab switches the page. */
package com.shizhefei.view.indicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class IndicatorViewPager {
	private final Indicator indicator;
	private final ViewPager viewPager;

	public IndicatorViewPager(final Indicator indicator, ViewPager viewPager) {
		this.indicator = indicator;
		this.viewPager = viewPager;
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				indicator.setCurrentItem(position);
			}
		});
	}

	public void setAdapter(IndicatorFragmentPagerAdapter adapter) {
		adapter.indicator = indicator;
		viewPager.setAdapter(adapter.pagerAdapter);
		indicator.setAdapter(adapter, viewPager);
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		viewPager.setCurrentItem(item, smoothScroll);
		indicator.setCurrentItem(item);
	}

	public static abstract class IndicatorFragmentPagerAdapter {
		private Indicator indicator;
		private final FragmentStatePagerAdapter pagerAdapter;

		public IndicatorFragmentPagerAdapter(FragmentManager fragmentManager) {
			pagerAdapter = new FragmentStatePagerAdapter(fragmentManager) {
				@Override
				public Fragment getItem(int position) {
					return getFragmentForPage(position);
				}

				@Override
				public int getCount() {
					return IndicatorFragmentPagerAdapter.this.getCount();
				}
			};
		}

		public abstract int getCount();

		public abstract View getViewForTab(int position, View convertView, ViewGroup container);

		public abstract Fragment getFragmentForPage(int position);

		public void notifyDataSetChanged() {
			pagerAdapter.notifyDataSetChanged();
			if (indicator != null) {
				indicator.notifyDataSetChanged();
			}
		}
	}
}
