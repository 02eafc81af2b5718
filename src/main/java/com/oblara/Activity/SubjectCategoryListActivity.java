/*
 * Lists subject categories fetched from the server's subjectcategory endpoint and highlights the
 * category whose id was last saved. getContent builds the request URL and passes it to the base
 * class's doGetContent, and retry repeats that same request. The overridden doShowData parses the
 * response body into mData and attaches the adapter. A tap saves the chosen id, opens
 * SubjectListActivity for it and closes this screen.
 */
package com.oblara.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblara.common.Define;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectCategoryListActivity extends FragmentActivityBase {
	/**
	 * Each row maps "itemcode" to typeId and "itemname" to typeName; the adapter and the click
	 * listener both index it by list position.
	 */
	private List<Map<String, Object>> mData;
	MyAdapter adapter;
	/**
	 * Category id read from "subjectcategoryId" in "SETTINGInfos", "0" when none is saved;
	 * compared as a string with each row's code.
	 */
	private String m_Selected;
	
	@Override
	public void retry() {
		getContent();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subjectcategorylist);
		loadSetting();
		setTitle(R.string.subjectcategory);
		adapter = new MyAdapter(this);
		mData = new ArrayList<Map<String, Object>>();
		getContent();
	}

	private void loadSetting() {
		SharedPreferences settings = getSharedPreferences(
				"SETTINGInfos", MODE_PRIVATE);
		m_Selected = settings.getString("subjectcategoryId", "0");
	}

	/**
	 * 请求 http://ip:port/oblara/http/subjectcategory
	 */
	private void getContent() {
		// If getHostIp returns "H", the URL is "H/http/subjectcategory" before the common
		// parameters are appended.
		String url =String.format("%s/http/subjectcategory", getHostIp());
		super.doGetContent(this, appendCommonUrlPara(url),
				R.id.subjectcategorylist, "SubjectCategoryList");
		
	}

	@Override
	protected void doShowData(String response_body) {
		JSONArray array;
		try {
			// Expects {"list":[{"typeId":…,"typeName":…},…]}. A missing key throws JSONException;
			// rows added before it stay in mData, and the list is still attached below.
			array = (JSONArray) (new JSONObject(response_body)).get("list");
			// Rows are appended and mData is not cleared here, so each call adds to whatever
			// earlier calls left.
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonbj = (JSONObject) array.opt(i);
				String typeId=jsonbj.getString("typeId");
				String typeName=jsonbj.getString("typeName");
				
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("itemcode", typeId);
				map.put("itemname", typeName);
				mData.add(map);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		final ListView listView = (ListView) findViewById(R.id.subjectcategorylist);
		listView.setAdapter(adapter);
		// 为ListView注册一个监听器，当用户点击了ListView中的任何一个子项时，就会回调onItemClick()方法
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes mData directly, since the list has no header rows.
				String typeId = (String) mData.get(position).get("itemcode");
				SharedPreferences settings = getSharedPreferences(
						"SETTINGInfos", MODE_PRIVATE);
				// commit writes synchronously before the next screen starts. Only typeId is sent,
				// so SubjectListActivity finds no typeText and shows its default title.
				settings.edit().putString("subjectcategoryId",typeId).commit();
				// 1.显示该分类下的主题
				Intent intent = new Intent(SubjectCategoryListActivity.this,SubjectListActivity.class);
				intent.putExtra("typeId", typeId);
				startActivity(intent);
				// 2.finish当前页面
				SubjectCategoryListActivity.this.finish();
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
			// Returns the position itself rather than the row map; the code here reads mData
			// directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled view keeps its ViewHolder in its tag, so findViewById runs only when a
			// row view is first inflated.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.subjectcategoryitem_nouse, null);
				holder.itemname = (TextView) convertView.findViewById(R.id.itemname);
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			holder.itemname.setText((String) mData.get(position).get(
					"itemname"));
			String code=(String) mData.get(position).get("itemcode");
			// Both branches set a colour because a recycled view would otherwise keep the previous
			// row's highlight.
			if(m_Selected.equals(code)){
				convertView.setBackgroundColor(Define.SELECTED_ITEM_COLOR);
			}else{
				convertView.setBackgroundColor(Color.WHITE);
			}
			
			return convertView;
		}

	}

	public static void main(String[] args) {
		
	}

}
