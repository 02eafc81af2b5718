/*
 * Pages through a list of media items passed in the intent, one fragment per photo, audio or video
 * item. initView reads the "tutorShowBeans" list and the "currentItem" index, builds a fragment
 * for each recognised code, sets the title from the starting item and hands the fragments to
 * MainVpAdapter. onPageSelected keeps the title in step with the visible page.
 */
package com.oblara.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.oblara.Adapter.MainVpAdapter;
import com.oblara.Fragment.AudioShowFragment;
import com.oblara.Fragment.PhotoShowFragment;
import com.oblara.Fragment.VideoShowFragment;
import com.oblara.base.BaseFragment;
import com.oblara.common.Define.MeduimType;
import com.oblara.common.TutorShowBean;

import java.util.ArrayList;
import java.util.List;

public class TutorShowActivity extends FragmentActivityBase implements ViewPager.OnPageChangeListener{
	private ViewPager vp_tutor_show;
	/**
	 * Filled only in initView. A bean with an unrecognised code gets no fragment, so page indexes
	 * match tutorShowBeans only when every code is recognised.
	 */
	private List<BaseFragment> mBaseFragments = new ArrayList<BaseFragment>();
	private List<TutorShowBean> tutorShowBeans;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutor_show);
		initView();
	}
	
	private void initView(){
		setCustomTitle(R.string.tutor_show_title);
		vp_tutor_show = (ViewPager) findViewById(R.id.vp_tutor_show);
		Intent intent = getIntent();
		// Defaults to -1 when absent; then no bean matches, and the generic title set at the top
		// stays.
		int currentItem = intent.getIntExtra("currentItem", -1);
		// The extra is required, since the loop below calls size() on it.
		tutorShowBeans = (List<TutorShowBean>) intent.getSerializableExtra("tutorShowBeans");
		for (int i = 0; i < tutorShowBeans.size(); i++) {
			TutorShowBean bean = tutorShowBeans.get(i);
			int code = bean.getCode();
			String id  =bean.getId();
			// Only the starting item's code chooses the title; the other beans just add fragments.
			if (i == currentItem) {
				if (MeduimType.Photo.getCode() == code) {
					setCustomTitle(R.string.show_photo);
				}else if (MeduimType.Audio.getCode() == code) {
					setCustomTitle(R.string.show_audio);
				}else if (MeduimType.Vidoe.getCode() == code) {
					setCustomTitle(R.string.show_video);
				}
			}
			if (MeduimType.Photo.getCode() == code) {
				PhotoShowFragment photoShowFragment = new PhotoShowFragment();
				photoShowFragment.setCodeAndId(code, id);
				mBaseFragments.add(photoShowFragment);
			}else if (MeduimType.Audio.getCode() == code) {
				AudioShowFragment audioShowFragment = new AudioShowFragment();
				audioShowFragment.setCodeAndId(code, id);
				mBaseFragments.add(audioShowFragment);
			}else if (MeduimType.Vidoe.getCode() == code) {
				VideoShowFragment videoShowFragment = new VideoShowFragment();
				videoShowFragment.setCodeAndId(code, id);
				mBaseFragments.add(videoShowFragment);
			}
		}
		
		MainVpAdapter vpAdapter= new MainVpAdapter(getSupportFragmentManager(), mBaseFragments);
		vp_tutor_show.setAdapter(vpAdapter);
		// Shows the requested item first; the listener is attached afterwards.
		vp_tutor_show.setCurrentItem(currentItem);
		vp_tutor_show.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Looks up the bean by page position, which relies on one page per bean.
		TutorShowBean bean = tutorShowBeans.get(position);
		int code = bean.getCode();
		if (MeduimType.Photo.getCode() == code) {
			setCustomTitle(R.string.show_photo);
		}else if (MeduimType.Audio.getCode() == code) {
			setCustomTitle(R.string.show_audio);
		}else if (MeduimType.Vidoe.getCode() == code) {
			setCustomTitle(R.string.show_video);
		}
	}

}
