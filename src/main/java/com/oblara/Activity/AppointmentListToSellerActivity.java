/*
 * Shows a seller's appointments on three swipeable pages. The pages are "wait" with status 1,
 * "already" with status 2 and "all" with status 0. Each page is an AppointmentListToSellerFragment
 * given its status id and title, and MainVpAdapter serves them to a ViewPager. A RadioGroup of
 * tabs and the pager stay in step in both directions. Choosing a tab moves the pager to the
 * matching index, and swiping to a page checks the matching tab. The page order in the list must
 * match the indexes used in both switch statements.
 */
package com.oblara.Activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;

import com.oblara.Adapter.MainVpAdapter;
import com.oblara.Fragment.AppointmentListToSellerFragment;
import com.oblara.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class AppointmentListToSellerActivity extends FragmentActivityBase implements View.OnClickListener, ViewPager.OnPageChangeListener,RadioGroup.OnCheckedChangeListener {

	private RadioGroup mRg_apppintment_list_to_seller_tabs;
	private ViewPager mVp_apppintment_list_to_seller;
	private MainVpAdapter mainVpAdapter;
	private List<BaseFragment> mAppointmentListToSellerFragments = new ArrayList<BaseFragment>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.appointmentlisttoseller);
		mRg_apppintment_list_to_seller_tabs = (RadioGroup) findViewById(R.id.rg_apppintment_list_to_seller_tabs);
		mVp_apppintment_list_to_seller = (ViewPager) findViewById(R.id.vp_apppintment_list_to_seller);

		mVp_apppintment_list_to_seller.addOnPageChangeListener(this);
		// The tab is checked before the adapter exists. That triggers onCheckedChanged, which asks
		// for page 0, and page 0 is also the pager's starting page.
		mRg_apppintment_list_to_seller_tabs.setOnCheckedChangeListener(this);
		// 默认选中“待处理”标签
		mRg_apppintment_list_to_seller_tabs.check(R.id.rb_apppintment_list_to_seller_wait);
		initFragments();
	}

	/**
	 * 初始化Fragment数据
	 */
	private void initFragments() {
		// 按状态分别创建Fragment：待处理、已处理、全部
		AppointmentListToSellerFragment waitFragment = new AppointmentListToSellerFragment();
		// The fragment uses this status id to choose which appointments it lists: 1 for pending, 2
		// for handled and 0 for all.
		waitFragment.setStatusId(1);
		waitFragment.setmFragmentTitle((String) getResources().getText(R.string.wait));
		
		AppointmentListToSellerFragment alreadyFragment = new AppointmentListToSellerFragment();
		alreadyFragment.setStatusId(2);
		alreadyFragment.setmFragmentTitle((String) getResources().getText(R.string.already));
		AppointmentListToSellerFragment allFragment = new AppointmentListToSellerFragment();
		allFragment.setStatusId(0);
		allFragment.setmFragmentTitle((String) getResources().getText(R.string.all));
		// The order in which the fragments are added sets the page indexes: wait is 0, already is
		// 1 and all is 2. The tab switches below depend on this order.
		mAppointmentListToSellerFragments.add(waitFragment);
		mAppointmentListToSellerFragments.add(alreadyFragment);
		mAppointmentListToSellerFragments.add(allFragment);
		mainVpAdapter = new MainVpAdapter(getSupportFragmentManager(), mAppointmentListToSellerFragments);
		mVp_apppintment_list_to_seller.setAdapter(mainVpAdapter);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// 页面切换后同步选中对应的tab
		switch (position) {
		case 0:
			mRg_apppintment_list_to_seller_tabs.check(R.id.rb_apppintment_list_to_seller_wait);
			break;
		case 1:
			mRg_apppintment_list_to_seller_tabs.check(R.id.rb_apppintment_list_to_seller_already);
			break;
		case 2:
			mRg_apppintment_list_to_seller_tabs.check(R.id.rb_apppintment_list_to_seller_all);
			break;

		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Passing false switches to the page without the scroll animation. The pager's
		// onPageSelected then checks the same tab, which RadioGroup treats as a no-op.
		switch (checkedId) {
		case R.id.rb_apppintment_list_to_seller_wait:
			// 设置ViewPager的页面
			mVp_apppintment_list_to_seller.setCurrentItem(0, false);
			break;
		case R.id.rb_apppintment_list_to_seller_already:
			mVp_apppintment_list_to_seller.setCurrentItem(1, false);
			break;
		case R.id.rb_apppintment_list_to_seller_all:
			mVp_apppintment_list_to_seller.setCurrentItem(2, false);
			break;
		}
	}


}
