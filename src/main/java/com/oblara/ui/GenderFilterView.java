/*
 * Shows a fixed three-row gender filter whose rows come from SellerGenderAdapter; a tap sends a
 * Message with what 1, carrying a GenderInfo, to the caller's Handler.
 */
package com.oblara.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.oblara.Activity.R;

public class GenderFilterView {
	
	private Context context;
	private View genderFilterView;
	private SellerGenderAdapter genderAdapter;
	private Handler mHandler;
	
	public GenderFilterView(Context context, Handler handler){
		this.context = context;
		mHandler = handler;
	}
	
	private void getViewFromXml(int parentHeight){
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		genderFilterView = inflater.inflate(R.layout.seller_filter_view,
				null);
		ListView listview = (ListView) genderFilterView.findViewById(R.id.filter_list);
		listview.getLayoutParams().height = parentHeight;
		genderAdapter = new SellerGenderAdapter(context);
		listview.setAdapter(genderAdapter);		
		listview.setOnItemClickListener(genderItemClickListener);
	}
	
	public View makeView(int parentWidth){
		if(genderFilterView == null){
			// The view is built only once; the list height is parentWidth*3/5 with integer
			// division, so a width of 720 gives 432.
			int height = parentWidth * 3 / 5;
			getViewFromXml(height);
		}
		return genderFilterView;
	}
	
	private AdapterView.OnItemClickListener genderItemClickListener = new AdapterView.OnItemClickListener(){

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			GenderInfo info = new GenderInfo();
			info.genderDescriptor = (String) genderAdapter.getItem(position);
			// The code is read from the tapped row's tag, which SellerGenderAdapter sets to "0",
			// "1" or "2"; the label comes from the adapter.
			info.genderCode = (String) view.getTag();
			Message msg = new Message();
			msg.obj = info;
			msg.what = 1;
			mHandler.sendMessage(msg);
		}
		
	};
	
	public class GenderInfo{
		/**
		 * Both fields start as empty strings rather than null.
		 */
		public String genderDescriptor = "";
		public String genderCode = "";
	}
}
