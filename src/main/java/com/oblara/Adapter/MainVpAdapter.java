/*
 * Pages a fixed list of BaseFragment objects in a ViewPager, one page per list entry, and uses
 * each fragment's own title as the tab title.
 */
package com.oblara.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.oblara.base.BaseFragment;

import java.util.List;

public class MainVpAdapter extends FragmentPagerAdapter  {

	private List<BaseFragment> mainFragments;
	private FragmentManager mFm;
	
	public MainVpAdapter(FragmentManager fm, List<BaseFragment> mainFragments) {		
		super(fm);
		mFm = fm;
		this.mainFragments = mainFragments;
	}
	
	public Fragment getItem(int position) {	

		return mainFragments.get(position);
	}

	public int getCount() {

		return mainFragments.size();
	}
	
	/**
	 * Takes the fragment that the base adapter attaches or finds, and makes it visible again,
	 * because destroyItem below only hides it.
	 */
	@Override
    public Object instantiateItem(ViewGroup container, int position) {
		Object obj = super.instantiateItem(container, position);   
        BaseFragment fragment = (BaseFragment) obj;  
       
        mFm.beginTransaction().show(fragment).commit();   
        return fragment;   
    }
    
    /**
     * Does not call the base class, so a page that leaves the window stays attached in the
     * FragmentManager and is only hidden; each show and each hide is its own committed
     * transaction.
     */
    public void destroyItem(ViewGroup container, int position, Object object) {        
        BaseFragment fragment = mainFragments.get(position);
        mFm.beginTransaction().hide(fragment).commit();  
    }
    
    public CharSequence getPageTitle(int position) {
    	// The tab title comes from the fragment itself.
    	return mainFragments.get(position).getmFragmentTitle();
    }
}
