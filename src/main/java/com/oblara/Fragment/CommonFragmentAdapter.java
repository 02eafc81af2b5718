/*
 * Pager adapter that turns a list of tab descriptions into tab title views and page fragments.
 * Each entry is a map with ItemCode, ItemText and ItemType; updateFragmentPage replaces the list
 * and notifies the pager, and setHomeData supplies JSON that is passed to the home page when that
 * page is built.
 */
package com.oblara.Fragment;

import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.shizhefei.view.indicator.IndicatorViewPager;
import com.oblara.Activity.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CommonFragmentAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {
	private ArrayList<HashMap<String, Object>> tabItems;
	private String mHomeData;
	public CommonFragmentAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
	}
	public void updateFragmentPage(ArrayList<HashMap<String, Object>> tabItems){
		this.tabItems   = tabItems;
		notifyDataSetChanged();
	}
	
	public void setHomeData(String homedata){
		mHomeData = homedata;
	}
	
	@Override
	public int getCount() {
		// Until updateFragmentPage supplies a list, the pager shows no tabs.
		return  tabItems == null ? 0 : tabItems.size();
	}
	
	@Override
	public View getViewForTab(int position, View convertView, ViewGroup container) {
		if (convertView == null) {
			convertView = LayoutInflater.from(container.getContext()).inflate(R.layout.tab_guide, container, false);
		}
		TextView textView = (TextView)convertView;
		textView.setText((String)tabItems.get(position).get("ItemText"));
		
		// Each tab is 1.3 times its measured text width plus 16 px of padding: text 100 px wide
		// gives (int)130.0 + 16 = 146 px.
		int textViewWidth = 1;
		textViewWidth = getTextWidth(textView);
		float spaceItem = 1.3f;
		int paddingLR = 16;  //左右加起来的padding
		textView.setWidth((int)((spaceItem * textViewWidth)) + paddingLR); 
		return convertView;
	}
	
	private int getTextWidth(TextView tv){
	//Paint对象的作用是保存画图的样式(style)和颜色(color)信息的
		if (tv==null)
			return 0;
		int w = 0;
		Rect bounds = new Rect();
		String text = tv.getText().toString();
		Paint paint = tv.getPaint();
		paint.getTextBounds(text, 0, text.length(), bounds);
		// left plus width is the right edge of the text's ink bounds, so any offset of the first
		// glyph is included.
		w = bounds.left + bounds.width();				
		return w;
	}
 
	@Override
	public Fragment getFragmentForPage(int position) {
		// Positions past the end of the list, or a null entry, yield no fragment.
		if(null == tabItems || tabItems.size() <= position){
			return null;
		}
		if(null == tabItems.get(position)){
			return null;
		}
		String ItemCode = (String)tabItems.get(position).get("ItemCode");
		String ItemText = (String)tabItems.get(position).get("ItemText");
		int ItemType = (Integer)tabItems.get(position).get("ItemType");
		Fragment fragmentToShow =null;
		// Code "-1" marks the home tab, which gets a HomeFragment and the stored home JSON when
		// that is non-empty; every other code builds a SellerListFragment from the entry's text,
		// code and type.
		if("-1".equals(ItemCode)){
			HomeFragment homeFragment = new HomeFragment();
			fragmentToShow = homeFragment;
			if(!TextUtils.isEmpty(mHomeData)){				
				( (HomeFragment)fragmentToShow ).refreshData(mHomeData);
			}
			
		}else {
			fragmentToShow = SellerListFragment.newInstance(ItemText,ItemCode,ItemType);
		}
		
		return fragmentToShow;
	}
}
