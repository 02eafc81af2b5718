/*
 * Shows a menu of further options as a list and opens a different activity when a row is tapped.
 * onCreate builds mData once through getData, hands it to MyAdapter and wires a click listener.
 * The adapter and the listener both index that same list by row position, so its order is the
 * display order. Each row map carries a menu code for the listener, a label, a group tag that the
 * adapter uses to draw separator bars, and an icon resource id.
 */
package com.oblara.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblara.common.Define;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtherActivity extends ActivityBase {

	/**
	 * Filled once in onCreate before the adapter is attached. Every row must hold Group, ItemText
	 * and ResId for the adapter and an Integer ItemId for the click listener, or the casts and
	 * unboxing there fail.
	 */
	private List<Map<String, Object>> mData;
	public static void main(String[] args) {

	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, because the platform rejects window feature requests
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.otherlist);
		setCustomTitle(R.string.tab_main_more);

		loadSetting();

		ListView list = (ListView) findViewById(R.id.otherlist);
		// mData must be assigned before the adapter is attached, since getCount reads it as soon
		// as the list lays out.
		mData = getData();
		MyAdapter adapter = new MyAdapter(this);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@SuppressWarnings({ "rawtypes", "unchecked" })
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// arg2 is the tapped row's position and indexes mData directly. The row's ItemId
				// picks the activity to open, and a code that matches no branch makes the tap do
				// nothing.
				int menuId = (Integer) ((Map) mData.get(arg2)).get("ItemId");
				if (Define.OtherMenuIndex.ReviewHistory.getCode() == menuId)
				{
					Intent intent = new Intent(OtherActivity.this,ReviewedListRecyclerActivity.class);
					startActivity(intent);
				} 
				else if (Define.OtherMenuIndex.Setting.getCode() == menuId)
				{
					Intent intent = new Intent(OtherActivity.this,ServerActivity.class);
					startActivity(intent);
				} 
				else if (Define.OtherMenuIndex.SelectCity.getCode() == menuId)
				{
					Intent intent = new Intent(OtherActivity.this,CityListActivity2.class);
					startActivity(intent);
				} 
				else if (Define.OtherMenuIndex.About.getCode() == menuId)
				{
					Intent intent = new Intent(OtherActivity.this,AboutActivity.class);
					startActivity(intent);
				} 
				else if (Define.OtherMenuIndex.ContactUs.getCode() == menuId)
				{
					Intent intent = new Intent(OtherActivity.this,ContactUsActivity.class);
					startActivity(intent);
				} 
				else if (Define.OtherMenuIndex.Update.getCode() == menuId)
				{
					Intent intent = new Intent(OtherActivity.this,UpdateActivity.class);
					startActivity(intent);
				} 
				else if (Define.OtherMenuIndex.Feedback.getCode() == menuId)
				{
					Intent intent = new Intent(OtherActivity.this,FeedbackActivity.class);
					startActivity(intent);
				} 
			}
		});	
	}

	private void loadSetting()
	{

	}

	/**
	 * List order is both the display order and what the adapter's separator logic compares, so
	 * moving an entry can add or remove a bar. The adapter draws icons from ResId, and the click
	 * handler dispatches on ItemId.
	 */
	private List<Map<String, Object>> getData() {
		List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();

		Map<String, Object> listItem = new HashMap<String, Object>();		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.reviewedhistory);
		CharSequence text = getResources().getText(R.string.reviewed_history);
		map.put("ItemId", Define.OtherMenuIndex.ReviewHistory.getCode());
    	map.put("ItemText", text);
    	map.put("Group", "G1");
    	map.put("ResId", R.drawable.reviewedhistory);
		menuList.add(map); 

		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.setting);
		map.put("ItemId", Define.OtherMenuIndex.Setting.getCode());
    	map.put("ItemText", getResources().getString(R.string.setting));
    	map.put("Group", "G1");
    	map.put("ResId", R.drawable.setting);
		menuList.add(map); 
		
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.contactus);
		map.put("ItemId", Define.OtherMenuIndex.ContactUs.getCode());
    	map.put("ItemText", getResources().getString(R.string.contactus_info));
    	map.put("Group", "G2");
    	map.put("ResId", R.drawable.contactus);
		menuList.add(map); 
		
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.grid_about);
		map.put("ItemId", Define.OtherMenuIndex.About.getCode());
    	map.put("ItemText", getResources().getString(R.string.about));
    	map.put("Group", "G2");
    	map.put("ResId", R.drawable.about);
		menuList.add(map); 
		
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.feedback);
		map.put("ItemId", Define.OtherMenuIndex.Feedback.getCode());
    	map.put("ItemText", getResources().getString(R.string.feedback));
    	map.put("Group", "G3");
    	map.put("ResId", R.drawable.commentapp);
		menuList.add(map); 
		
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.selectcity);
		map.put("ItemId", Define.OtherMenuIndex.SelectCity.getCode());
    	map.put("ItemText", getResources().getString(R.string.select_city));
    	map.put("Group", "G3");
    	map.put("ResId", R.drawable.selectcity);
		menuList.add(map); 
		
		map = new HashMap<String, Object>();
		map.put("ItemImage", R.drawable.update);
		map.put("ItemId", Define.OtherMenuIndex.Update.getCode());
    	map.put("ItemText", getResources().getString(R.string.checkupdate));
    	// This G2 row comes after G3 rows, so it starts a group of its own and gets its own
    	// separator bar.
    	map.put("Group", "G2");
    	// A zero ResId makes getView clear the icon instead of setting an image.
    	map.put("ResId", 0);
		menuList.add(map); 
		
		return menuList;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			this.finish();
		}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Only the first press reacts: a held key repeats with a nonzero repeat count and opens no
		// further dialogs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
		{
			int tag = 1; 
			showAlertDialog
			(
					OtherActivity.this, 
					(String) this.getResources().getText(R.string.confirmexit),
					tag 
		    );
		}
		// Returns false for every key, including back after the dialog is shown, and never passes
		// the event to the superclass.
		return false;
    }  

	public final class ViewHolder {
		public TextView itemname;
		public ImageView icon;
		public LinearLayout bar;
	}

	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are inflated and looked up only for a fresh row. A recycled convertView
			// already carries its holder in the tag.
			if (convertView == null) {				 
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.otherlistitem, null);

				holder.itemname = (TextView) convertView.findViewById(R.id.itemname);
				
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				
				holder.bar = (LinearLayout) convertView.findViewById(R.id.sepbar);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String currGroupName = (String) ((Map) mData.get(position)).get("Group");
			// Row 0 compares against the empty string, so it shows a bar whenever its group is
			// non-empty. With getData's groups G1, G1, G2, G2, G3, G3, G2, bars show at positions
			// 0, 2, 4 and 6.
			String preGroupName = "";
			if (position > 0)
			{
				preGroupName = (String) ((Map) mData.get(position - 1)).get("Group");
			}

			// show the separator bar at the start of each group
			if (currGroupName.equalsIgnoreCase(preGroupName)) {
				// Visibility is set in both branches because a recycled view keeps the state of
				// the row it showed before.
				holder.bar.setVisibility(View.GONE);
			} else {
				holder.bar.setVisibility(View.VISIBLE);
			}

			holder.itemname.setText((String) ((Map) mData.get(position)).get("ItemText"));

			int iconResId = (Integer) ((Map) mData.get(position)).get("ResId");
            if (iconResId != 0) 
            {
              holder.icon.setImageResource(iconResId);
            }
            else
            {
              // Clearing the image keeps a recycled row from showing its previous row's icon.
              holder.icon.setImageDrawable(null);
            }
			return convertView;
		}
	}
}
