/*
 * Adapter over a fixed list of three gender labels, each paired by index with a code that is
 * stored on its row.
 */
package com.oblara.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblara.Activity.R;

import java.util.ArrayList;
import java.util.List;

public class SellerGenderAdapter extends BaseAdapter {
	
	private Context context;
	private List<String> sexFilterList;
	private List<String> sexCodeList;
	
	public SellerGenderAdapter(Context context){
		this.context = context;
		sexFilterList = new ArrayList<String>();
		sexCodeList =  new ArrayList<String>();
		// Labels and codes are kept in parallel lists: index 0 is no preference with "0", 1 is
		// male with "1", and 2 is female with "2". Adding an entry means keeping both lists in
		// step.
		sexFilterList.add(this.context.getResources().getString(R.string.nopreference));
		sexCodeList.add("0");
		sexFilterList.add(this.context.getResources().getString(R.string.male));
		sexCodeList.add("1");
		sexFilterList.add(this.context.getResources().getString(R.string.female));
		sexCodeList.add("2");
	}

	@Override
	public int getCount() {
		return sexFilterList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the label string, not the code.
		return sexFilterList.get(position);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater;
		if(convertView == null){
			
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.filter_item,
					null);
			
		}
		// The code is stored as the row's tag, where GenderFilterView reads it back on click.
		convertView.setTag(sexCodeList.get(position));
		TextView textView = (TextView) convertView.findViewById(R.id.filter_item_txt);
		textView.setText(sexFilterList.get(position));
		
		return convertView;
	}

}
