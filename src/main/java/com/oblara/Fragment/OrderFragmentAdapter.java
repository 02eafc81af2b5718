/*
 * Supplies the tab labels and page fragments for OrderFragment's tab strip from a list of maps
 * keyed name, query and needLogin. The owner calls setHomeData and then updateFragmentPage, which
 * triggers a refresh; getCount stays 0 until a list is set. Each page is a new OrderFragmentItem
 * seeded through refreshData, and only the first page 0 built after home data is set receives the
 * saved response JSON; every other page receives null.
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

public class OrderFragmentAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {

    private ArrayList<HashMap<String, Object>> tabItems;
    private String mHomeData;
    /**
     * Set once page 0 has taken mHomeData, so a recreated page 0 gets null and must load its own
     * data.
     */
    private boolean mIsInitFirstTab;

    public OrderFragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public void updateFragmentPage(ArrayList<HashMap<String, Object>> tabItems) {
        this.tabItems = tabItems;
        notifyDataSetChanged();
    }

    // 保存首次请求返回的数据，供第一个tab使用
    public void setHomeData(String data) {
        mHomeData = data;
    }

    @Override
    public int getCount() {
        return tabItems == null ? 0 : tabItems.size();
    }


    @Override
    public View getViewForTab(int position, View convertView, ViewGroup container) {
        if (convertView == null) {
            convertView = LayoutInflater.from(container.getContext()).inflate(
                    R.layout.tab_guide, container, false);
        }
        TextView textView = (TextView) convertView;
        textView.setText((String) tabItems.get(position).get("name"));
        // Pads the measured text width. Example: 60 px of text gives 60 * 1.3 + 16 = 94 px.
        textView.setWidth((int) (getTextWidth(textView) * 1.3f) + 16);
        return convertView;
    }


    //获取项目导航也就是fragment顶部的标签的长度根据字体来决定长度
    private int getTextWidth(TextView textView) {
        if (textView == null) {
            return 0;
        }
        Rect bounds = new Rect();
        String text = textView.getText().toString();
        Paint paint = textView.getPaint();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Adding bounds.left gives the right edge of the text from its drawing origin, which
        // includes any left bearing.
        int width = bounds.left + bounds.width();
        return width;
    }

    @Override
    public Fragment getFragmentForPage(int position) {
        // An unset list or an out-of-range position yields no fragment.
        if (tabItems == null || tabItems.size() <= position || tabItems.get(position) == null) {
            return null;
        }
        String name = (String) tabItems.get(position).get("name");
        String query = (String) tabItems.get(position).get("query");
        boolean needLogin = (boolean) tabItems.get(position).get("needLogin");
        OrderFragmentItem orderFragmentItem = new OrderFragmentItem();

        // When no home data was set, the item is returned without refreshData being called.
        if (!TextUtils.isEmpty(mHomeData)) {
            //第一个tab的数据和初始化请求的数据共用
            if (position == 0  && !mIsInitFirstTab) {//第一个tab，且尚未初始化
                mIsInitFirstTab = true;
                orderFragmentItem.refreshData(mHomeData, position, name, query , needLogin);
            } else {
                orderFragmentItem.refreshData(null, position, name, query ,needLogin);
            }
        }

        return orderFragmentItem;
    }


}
