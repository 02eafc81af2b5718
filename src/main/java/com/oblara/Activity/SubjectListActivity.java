/*
 * Lists the subjects of one category from the subjectlist endpoint and highlights the subject
 * whose id was last saved. The category id and an optional title come from the launching Intent's
 * extras; the response fills mData through doShowData. A tap saves the subject's id and name and
 * opens SellerListActivity only when the caller passed fromActivity 1. Either way, this screen
 * then closes.
 */
package com.oblara.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.oblara.common.Define;

public class SubjectListActivity  extends FragmentActivityBase {
	/**
	 * Each row maps "itemcode" to subjectId and "itemvalue" to subjectName, indexed by list
	 * position.
	 */
	private List<Map<String, Object>> mData;
	MyAdapter adapter;
	/**
	 * Subject id from "subjectId" in "SETTINGInfos", "0" when none is saved.
	 */
	private String m_Selected;
	
	@Override
	public void retry() {
		getContent();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.subjectlist);
		loadSetting();
		super.initGesture();
		adapter = new MyAdapter(this);
		mData = new ArrayList<Map<String, Object>>();
		getContent();
	}

	private void loadSetting() {
		SharedPreferences settings = getSharedPreferences(
				"SETTINGInfos", MODE_PRIVATE);
		m_Selected = settings.getString("subjectId", "0");
	}

	/**
	 * 请求 http://ip:port/oblara/http/subjectlist?typeid=0
	 */
	private void getContent() {
		//获取传递过来的参数，并拼出URL
		String typeId = "0",typeText="";
		// The defaults hold only without extras. With extras but no "typeId" key, getString
		// returns null and the URL carries "typeid=null".
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			typeId = bundle.getString("typeId");
			typeText = bundle.getString("typeText");
			this.setCustomTitle(typeText);
		}
		// Also catches a null typeText from the extras, replacing the title set just above with
		// the default subject title.
		if(TextUtils.isEmpty(typeText)){
			this.setCustomTitle(R.string.subject);
		}
		// With typeId "5" and host "H": "H/http/subjectlist?typeid=5", and the key passed to the
		// base is "SubjectList5", distinct for each category.
		String url =String.format("%s/http/subjectlist?typeid=%s", getHostIp(),typeId);
		super.doGetContent(this, appendCommonUrlPara(url),
				R.id.subjectlist, "SubjectList"+typeId);
		
	}

	@Override
	protected void doShowData(String response_body) {
		JSONArray array;
		try {
			// Expects {"list":[{"subjectId":…,"subjectName":…},…]}. A missing key throws
			// JSONException, keeping any rows already added and still attaching the list.
			array = (JSONArray) (new JSONObject(response_body)).get("list");
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonbj = (JSONObject) array.opt(i);
				String subjectId=jsonbj.getString("subjectId");
				String subjectName=jsonbj.getString("subjectName");
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("itemcode", subjectId);
				map.put("itemvalue", subjectName);
				mData.add(map);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		final ListView listView = (ListView) findViewById(R.id.subjectlist);
		listView.setAdapter(adapter);
		// 为ListView注册一个监听器，当用户点击了ListView中的任何一个子项时，就会回调onItemClick()方法
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 根据position参数可以获得跳转到新活动中的数据，传递到新的活动中
				String itemCode = (String) mData.get(position).get("itemcode");
				String itemValue = (String) mData.get(position).get("itemvalue");
				SharedPreferences settings = getSharedPreferences(
						"SETTINGInfos", MODE_PRIVATE);
				// Two separate synchronous commits; both keys are stored before any navigation.
				settings.edit().putString("subjectId",itemCode).commit();
				settings.edit().putString("subjectName",itemValue).commit();
				
				//fromActivity为1时跳到商家列表页面
				Intent intent=getIntent();
				// Absent means 0. SubjectCategoryListActivity sends no fromActivity, so a tap
				// reached from there only saves the choice and closes.
				int fromActivity=intent.getIntExtra("fromActivity",0);
				if(1 == fromActivity){
					Intent intent1 = new Intent(SubjectListActivity.this,SellerListActivity.class);
					// The seller screen receives the same id and name as extras that were just
					// saved to preferences.
					Bundle sellerListBundle= new Bundle();
					sellerListBundle.putString("subjectId",itemCode);
					sellerListBundle.putString("subjectName",itemValue);
					intent1.putExtras(sellerListBundle);
					startActivity(intent1);
				}
				
				// finish当前页面
				SubjectListActivity.this.finish();
			}
		});
	}

	public final class ViewHolder {
		public TextView itemname;
	}

	public class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the row; callers read mData directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.subjectitem, null);
				holder.itemname = (TextView) convertView.findViewById(R.id.itemname);
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			holder.itemname.setText((String) mData.get(position).get(
					"itemvalue"));
			String code=(String) mData.get(position).get("itemcode");
			// Set on every bind, because recycled views carry over the previous row's colour.
			convertView.setBackgroundColor(m_Selected.equals(code) ? Define.SELECTED_ITEM_COLOR : Color.WHITE);
			
			return convertView;
		}

	}

	public static void main(String[] args) {
		
	}

}
